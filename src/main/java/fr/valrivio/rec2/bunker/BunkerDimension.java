package fr.valrivio.rec2.bunker;

import fr.valrivio.rec2.Rec2;
import fr.valrivio.rec2.warroom.WarRoom;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * La dimension `rec2:bunker` : destinations des portails entre l'overworld et le bunker,
 * et construction du sas d'arrivée avec son portail de retour.
 */
public final class BunkerDimension {

    private static final Logger LOGGER = LoggerFactory.getLogger("rec2");

    public static final ResourceKey<Level> KEY = ResourceKey.create(Registries.DIMENSION, Rec2.id("bunker"));

    /** Point d'arrivée dans la dimension, juste au-dessus de la dalle du sas. */
    public static final Vec3 ARRIVAL = new Vec3(0.5, 65.0, 0.5);
    /** Dalle du sas (y=64) : le sol, un cran sous ARRIVAL. */
    public static final BlockPos ARRIVAL_FLOOR = new BlockPos(0, 64, 0);

    private BunkerDimension() {}

    /**
     * Destination d'un portail entre l'overworld et le bunker, ou null si elle n'existe pas.
     */
    public static TeleportTransition destination(ServerLevel from, Entity entity) {
        final MinecraftServer server = from.getServer();
        final TeleportTransition.PostTeleportTransition arrival =
                TeleportTransition.PLAY_PORTAL_SOUND.then(TeleportTransition.PLACE_PORTAL_TICKET);

        // Leaving the bunker always leads to the overworld basement spawn, facing the direction
        // given by BunkerPortal.front().
        if (from.dimension() == KEY) {
            final BlockPos back = BunkerPortal.basementSpawn();
            if (back == null) return null; // pas de point de retour : on reste
            return new TeleportTransition(
                    server.overworld(),
                    Vec3.atBottomCenterOf(back),
                    Vec3.ZERO,
                    BunkerPortal.front().toYRot(),
                    0.0F,
                    arrival);
        }

        final ServerLevel bunker = server.getLevel(KEY);
        if (bunker == null) {
            LOGGER.warn("Bunker : la dimension {} n'existe pas", KEY.identifier());
            return null;
        }
        // The airlock and the war room are built or repaired before every entry into the bunker,
        // so the arrival point always has a floor.
        ensureArrival(bunker);
        WarRoom.ensure(bunker);
        return new TeleportTransition(
                bunker,
                ARRIVAL, Vec3.ZERO,
                Direction.SOUTH.toYRot(), // +Z : l'ovale se trouve derrière le joueur
                0.0F,
                arrival);
    }

    /**
     * Sas d'arrivée sous ARRIVAL : construit une fois, le portail étant reposé s'il manque
     * ou s'il est incomplet.
     */
    public static void ensureArrival(ServerLevel level) {
        final BlockPos f = ARRIVAL_FLOOR;
        // Charge les quatre chunks autour de l'origine avant de lire ou poser des blocs.
        level.getChunk(0, 0);
        level.getChunk(-1, 0);
        level.getChunk(0, -1);
        level.getChunk(-1, -1);
        // A frame corner at (-2, 65, -6) marks an airlock that is already built. Only the gate is
        // replaced, and the box is never rebuilt.
        if (level.getBlockState(f.offset(-2, 1, -6)).is(BunkerBlocks.FRAME_CORNER)) {
            // Cadre déjà en place : on repose seulement le portail.
            buildGate(level, (lx, ly) -> f.offset(lx, 1 + ly, -6), Direction.EAST);
            return;
        }
        final BlockState atTrigger = level.getBlockState(f.offset(0, 3, -6));
        // Portal blocks at both y=67 and y=70 in the z=-6 wall mean the oval is treated as
        // complete.
        if (atTrigger.is(BunkerBlocks.PORTAL) && level.getBlockState(f.offset(0, 6, -6)).is(BunkerBlocks.PORTAL)) {
            return; // ovale posé, inchangé
        }
        if (atTrigger.is(BunkerBlocks.PORTAL)) { // ovale incomplet : on le repose
            buildGate(level, (lx, ly) -> f.offset(lx, 1 + ly, -6), Direction.EAST);
            return;
        }
        final BlockState blackConcrete = block("black_concrete");
        final BlockState grayConcrete = block("gray_concrete");

        // Boîte de béton 11×13, hauteur 8 : sol gris, murs et plafond noirs, intérieur vidé.
        for (int x = -5; x <= 5; x++) {
            for (int z = -7; z <= 5; z++) {
                for (int y = 0; y <= 7; y++) {
                    // The shell is every outer face of the box: x=±5, z=-7 or 5, y=0 or 7.
                    // Everything else is set to air, which clears any terrain.
                    final boolean shell = Math.abs(x) == 5 || z == -7 || z == 5 || y == 0 || y == 7;
                    level.setBlock(f.offset(x, y, z), shell ? (y == 0 ? grayConcrete : blackConcrete) : Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
        // Trois lampes allumées au plafond.
        lamp(level, f.offset(-2, 7, -1));
        lamp(level, f.offset(2, 7, -1));
        lamp(level, f.offset(0, 7, 3));
        // Bande jaune et noire au sol devant le portail.
        for (int x = -2; x <= 2; x++) {
            // Even x gives yellow and odd x gives black, so x -2..2 produces yellow, black,
            // yellow, black, yellow.
            level.setBlock(f.offset(x, 0, -5), block((x & 1) == 0 ? "yellow_concrete" : "black_concrete"), Block.UPDATE_CLIENTS);
        }
        buildGate(level, (lx, ly) -> f.offset(lx, 1 + ly, -6), Direction.EAST);
        LOGGER.info("Bunker : sas d'arrivée construit dans {}", KEY.identifier());
    }

    public static void lamp(ServerLevel level, BlockPos pos) {
        // The redstone block powers the lamp from above, so it stays lit after block updates.
        level.setBlock(pos.above(), Blocks.REDSTONE_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(pos, Blocks.REDSTONE_LAMP.defaultBlockState().setValue(RedstoneLampBlock.LIT, true), Block.UPDATE_CLIENTS);
    }

    /** Pose l'ovale du portail, cf. {@link BunkerPortalBlock#placeOval}. */
    static void buildGate(ServerLevel level, BiFunction<Integer, Integer, BlockPos> at, Direction right) {
        BunkerPortalBlock.placeOval(level, at, right);
    }

    public static BlockState block(String id) {
        return BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace(id)).defaultBlockState();
    }
}
