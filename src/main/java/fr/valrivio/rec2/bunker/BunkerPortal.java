package fr.valrivio.rec2.bunker;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignTextSlot;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * L'entrée du bunker : le bâtiment de surface en plaines, son sous-sol et le
 * portail, et tout l'état qui va avec.
 *
 * <p>L'emplacement est tiré autour de la position du joueur : on cherche
 * d'abord une plaine entre 320 et 460 blocs, puis on élargit l'anneau si rien
 * ne se présente.</p>
 *
 * <p>L'état vit dans rec2_bunker.properties à la racine du monde.</p>
 */
public final class BunkerPortal {
    /**
     * One shared state for the whole server; all fields below are reset on stop and reloaded on
     * start, so only one world's state is held at a time.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("rec2");
    private static final String FILE_NAME = "rec2_bunker.properties";

    /** Distance minimale cherchée entre le joueur et la porte. */
    public static final int MIN_DIST = 320;
    /** Distance maximale du premier tirage. */
    public static final int MAX_DIST = 460;

    private static Path file;
    /**
     * Null means no site chosen yet; readers copy it to a local first because it can be cleared by
     * the stop hook between a check and a use.
     */
    private static volatile BlockPos entrance;
    private static volatile Direction front = Direction.SOUTH;
    private static volatile boolean basement;
    /**
     * Version du portail posée par le code actuel ; un portail enregistré avec
     * une version plus ancienne est reconstruit.
     */
    private static final int GATE_VERSION = 3;
    /**
     * Stored as "portail" in the file; it only matters once the basement exists.
     */
    private static volatile int gate;

    private BunkerPortal() {}

    public static void register() {
        BunkerBlocks.init();
        ServerLifecycleEvents.SERVER_STARTED.register(BunkerPortal::load);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            // gate is not reset here; load sets it only when a file exists, and building the
            // basement sets it again.
            entrance = null;
            basement = false;
            file = null;
        });
    }

    /** L'entrée, ou {@code null} si le monde n'a pas encore choisi la sienne. */
    public static BlockPos entrance() {
        return entrance;
    }

    /** La face du bâtiment tournée vers le joueur, autour de laquelle tout est pivoté. */
    public static Direction front() {
        return front;
    }

    /** Le point d'arrivée dans le sous-sol. */
    public static BlockPos basementSpawn() {
        BlockPos e = entrance;
        // Read into a local so the null check and the use see the same value. Room floor is at ly
        // -17, so -16 puts the arrival one block above it, 8 blocks behind the door.
        return e == null ? null : new Frame(e, front).at(0, -16, -8);
    }

    /** Le pied du portail, au fond du sous-sol. */
    public static BlockPos basementPortal() {
        BlockPos e = entrance;
        // Matches the gate origin used in ensure and buildBasement (lz -12, y base -16) plus 2 up.
        return e == null ? null : new Frame(e, front).at(0, -14, -12);
    }

    /**
     * Donne son entrée au monde s'il n'en a pas, et s'assure que le sous-sol
     * et le portail existent à la version courante.
     */
    public static BlockPos ensure(ServerLevel level, BlockPos from, RandomSource random) {
        if (entrance == null) {
            // Only the overworld may pick a site; from other dimensions this returns null until an
            // entrance exists.
            if (level.dimension() != Level.OVERWORLD) return null;
            BlockPos site = pickSite(level, from, random);
            // The vector points from the site to the player, so front faces the player. A zero
            // vector falls back to SOUTH.
            front = Direction.getNearest(from.getX() - site.getX(), 0, from.getZ() - site.getZ(),
                    Direction.SOUTH);
            entrance = build(level, site, front);
            LOGGER.info("Bunker : entrée construite en {} ({} blocs du joueur)",
                    entrance.toShortString(),
                    (int) Math.sqrt(entrance.distSqr(new BlockPos(from.getX(), entrance.getY(), from.getZ()))));
            // Saved right away so a crash before the basement step does not move the entrance on
            // the next start.
            save();
        }
        if (!basement) {
            // Always built in the overworld, whatever level the caller passed.
            buildBasement(level.getServer().overworld(), new Frame(entrance, front));
            basement = true;
            // A fresh basement already contains the current gate, so setting gate here skips the
            // rebuild below.
            gate = GATE_VERSION;
            save();
        }
        // Only gates saved under an older version reach this point, e.g. a file with "sous_sol=1"
        // and no "portail" key loads as 1 and is rebuilt.
        if (gate < GATE_VERSION) {
            Frame f = new Frame(entrance, front);
            BunkerDimension.buildGate(level.getServer().overworld(),
                    (x, y) -> f.at(x, -16 + y, -12), front.getCounterClockWise());
            gate = GATE_VERSION;
            save();
        }
        return entrance;
    }

    /**
     * Tire un emplacement dans une plaine autour du joueur, en élargissant
     * l'anneau au fil des essais. En dernier recours on prend la plaine la plus
     * proche trouvée par findClosestBiome3d.
     */
    private static BlockPos pickSite(ServerLevel level, BlockPos from, RandomSource random) {
        // The ring widens each try. i = 0 gives 320–460; i = 299 gives 320–1058; from i = 300 the
        // inner edge also moves out, e.g. i = 500 gives 520–1460 and i = 799 gives 819–2058.
        for (int i = 0; i < 800; i++) {
            int max = MAX_DIST + i * 2;
            int min = i < 300 ? MIN_DIST : MIN_DIST + (i - 300);
            double a = random.nextDouble() * Math.PI * 2;
            // Math.max(1, …) keeps the nextInt bound positive; max - min is at least 140 here, so
            // this is only a guard.
            int dist = min + random.nextInt(Math.max(1, max - min));
            int x = from.getX() + Mth.floor(Math.cos(a) * dist);
            int z = from.getZ() + Mth.floor(Math.sin(a) * dist);
            // Points outside the world border are skipped without counting as a success.
            if (!level.getWorldBorder().isWithinBounds(new BlockPos(x, 0, z))) continue;
            if (plainsAround(level, x, z)) return new BlockPos(x, 0, z);
        }
        // Fallback: a biome search within 3000 blocks of a point 320 blocks east of the player,
        // stepping 32 horizontally and 64 vertically.
        var found = level.findClosestBiome3d(b -> b.unwrapKey()
                        .map(k -> k.identifier().getPath().equals("plains")
                                || k.identifier().getPath().equals("sunflower_plains"))
                        .orElse(false),
                from.offset(MIN_DIST, 0, 0), 3000, 32, 64);
        if (found != null) {
            LOGGER.info("Bunker : pas de plaine à {}-{} blocs, la plus proche est en {}",
                    MIN_DIST, MAX_DIST, found.getFirst().toShortString());
            // Y is set to 0; build replaces it with the terrain height.
            return new BlockPos(found.getFirst().getX(), 0, found.getFirst().getZ());
        }
        LOGGER.warn("Bunker : aucune plaine dans ce monde");
        // Last resort ignores the biome and the border: a fixed point 320 blocks east.
        return from.offset(MIN_DIST, 0, 0);
    }

    /**
     * Checks a 3x3 grid of points 8 blocks apart, so the centre and all eight neighbours within ±8
     * must be plains.
     */
    static boolean plainsAround(ServerLevel level, int x, int z) {
        for (int dx = -8; dx <= 8; dx += 8) {
            for (int dz = -8; dz <= 8; dz += 8) {
                if (!BunkerMap.isPlains(level, x + dx, z + dz)) return false;
            }
        }
        return true;
    }

    /** Le repère du bâtiment : face (+z local), gauche (+x local), haut (+y). */
    private record Frame(BlockPos origin, Direction front) {
        BlockPos at(int lx, int ly, int lz) {
            // Local +x is the counter-clockwise side of front. With front SOUTH, right is EAST, so
            // at(1, 0, 2) is origin + (1, 0, 2).
            Direction right = front.getCounterClockWise();
            return origin.offset(
                    front.getStepX() * lz + right.getStepX() * lx,
                    ly,
                    front.getStepZ() * lz + right.getStepZ() * lx);
        }
    }

    private static BlockState block(String id) {
        return BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace(id)).defaultBlockState();
    }

    /** Pose la maison sur le terrain, et renvoie le bas de la porte. */
    private static BlockPos build(ServerLevel level, BlockPos site, Direction front) {
        // On charge les chunks autour du site avant de lire le heightmap.
        for (int cx = (site.getX() - 16) >> 4; cx <= (site.getX() + 16) >> 4; cx++) {
            // Loads every chunk within 16 blocks of the site so the heightmap reads below and the
            // setBlock calls later hit loaded terrain.
            for (int cz = (site.getZ() - 16) >> 4; cz <= (site.getZ() + 16) >> 4; cz++) {
                level.getChunk(cx, cz);
            }
        }
        // Hauteur médiane du terrain sous le bâtiment.
        List<Integer> heights = new ArrayList<>();
        // 6 x 6 = 36 samples over the footprint, stepping by 2.
        for (int dx = -5; dx <= 5; dx += 2) {
            for (int dz = -6; dz <= 4; dz += 2) {
                heights.add(level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        site.getX() + dx, site.getZ() + dz));
            }
        }
        heights.sort(Integer::compare);
        // Index 18 of 36 sorted heights, the upper of the two middle values, so a few trees or
        // holes do not shift the floor.
        int y = heights.get(heights.size() / 2);
        Frame f = new Frame(new BlockPos(site.getX(), y, site.getZ()), front);

        BlockState lightGrayConcrete = block("light_gray_concrete");
        BlockState grayConcrete = block("gray_concrete");
        BlockState yellow = block("yellow_concrete");
        BlockState black = block("black_concrete");
        BlockState air = Blocks.AIR.defaultBlockState();
        List<BlockPos> placed = new ArrayList<>();

        // --- terrain : dégagement et dalle en gravier ---
        for (int lx = -6; lx <= 6; lx++) {
            for (int lz = -7; lz <= 5; lz++) {
                // The outer ring of the 13 x 13 yard; it gets coarse dirt instead of gravel and
                // later the railing.
                boolean edge = Math.abs(lx) == 6 || lz == -7 || lz == 5;
                // On vide tout au-dessus du sol...
                for (int ly = 0; ly <= 9; ly++) set(level, f.at(lx, ly, lz), air, placed);
                // ...et on remplit à la pierre vers le bas jusqu'au premier bloc solide.
                for (int ly = -1; ly >= -6; ly--) {
                    BlockPos p = f.at(lx, ly, lz);
                    BlockState s = level.getBlockState(p);
                    // ly -1 is always replaced by the slab surface; deeper blocks are filled with
                    // stone only while air, fluid or replaceable, to at most 6 below.
                    if (ly == -1) {
                        set(level, p, edge ? Blocks.COARSE_DIRT.defaultBlockState()
                                : Blocks.GRAVEL.defaultBlockState(), placed);
                    } else if (s.isAir() || !s.getFluidState().isEmpty() || s.canBeReplaced()) {
                        set(level, p, Blocks.STONE.defaultBlockState(), placed);
                    } else {
                        // Stops at the first solid block so nothing under solid ground is
                        // replaced.
                        break;
                    }
                }
            }
        }

        // --- structure : dalle, murs en béton de 7x5, plafond ---
        for (int lx = -3; lx <= 3; lx++) {
            for (int lz = -4; lz <= 0; lz++) {
                set(level, f.at(lx, -1, lz), Blocks.SMOOTH_STONE.defaultBlockState(), placed);
                for (int ly = 0; ly <= 3; ly++) {
                    // The top layer ly 3 is part of the shell, giving a closed ceiling under the
                    // roof overhang at ly 4.
                    boolean wall = Math.abs(lx) == 3 || lz == -4 || lz == 0 || ly == 3;
                    set(level, f.at(lx, ly, lz), wall ? lightGrayConcrete : air, placed);
                }
            }
        }
        // Saillie du toit, et la bande jaune et noire sur le devant.
        for (int lx = -4; lx <= 4; lx++) {
            // The overhang is one block wider than the walls on every side (9 x 7).
            for (int lz = -5; lz <= 1; lz++) set(level, f.at(lx, 4, lz), grayConcrete, placed);
        }
        for (int lx = -2; lx <= 2; lx++) {
            set(level, f.at(lx, 3, 0), (lx & 1) == 0 ? yellow : black, placed);
        }

        // --- porte en fer ---
        Direction doorFacing = front.getOpposite();
        // The door faces inward so it sits in the front wall opening.
        BlockState door = Blocks.IRON_DOOR.defaultBlockState().setValue(DoorBlock.FACING, doorFacing);
        // This position is what build returns and what becomes the saved entrance.
        BlockPos doorPos = f.at(0, 0, 0);
        // The door halves are placed directly, not through set, so they are left out of the shape
        // and resend passes below.
        level.setBlock(doorPos, door.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER), Block.UPDATE_CLIENTS);
        level.setBlock(doorPos.above(), door.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), Block.UPDATE_CLIENTS);

        // --- barreaux de part et d'autre de la porte ---
        set(level, f.at(-2, 2, 0), Blocks.IRON_BARS.defaultBlockState(), placed);
        set(level, f.at(2, 2, 0), Blocks.IRON_BARS.defaultBlockState(), placed);

        // --- colonne de barreaux sur le toit, à l'angle arrière ---
        for (int ly = 5; ly <= 8; ly++) {
            set(level, f.at(-3, ly, -4), Blocks.IRON_BARS.defaultBlockState(), placed);
        }

        // --- observateur au-dessus du toit, tourné vers la face ---
        set(level, f.at(3, 5, 1),
                Blocks.OBSERVER.defaultBlockState().setValue(DirectionalBlock.FACING, front), placed);

        // --- garde-corps autour du terrain, ouvert devant la porte ---
        for (int lx = -6; lx <= 6; lx++) {
            for (int lz = -7; lz <= 5; lz++) {
                boolean edge = Math.abs(lx) == 6 || lz == -7 || lz == 5;
                // Skips the inner blocks and leaves a 3-block gap (lx -1..1) in the front edge for
                // the path to the door.
                if (!edge || (lz == 5 && Math.abs(lx) <= 1)) continue;
                set(level, f.at(lx, 0, lz), Blocks.IRON_BARS.defaultBlockState(), placed);
                set(level, f.at(lx, 1, lz), Blocks.IRON_BARS.defaultBlockState(), placed);
            }
        }

        // --- panneau à côté de la porte ---
        BlockPos signPos = f.at(2, 1, 1);
        // Placed outside set, so it is neither reshaped nor resent in the loops below.
        level.setBlock(signPos, Blocks.SPRUCE_WALL_SIGN.defaultBlockState()
                .setValue(WallSignBlock.FACING, front), Block.UPDATE_CLIENTS);
        if (level.getBlockEntity(signPos) instanceof SignBlockEntity sign) {
            sign.updateText(text -> text.asMutable()
                    .setLine(0, Component.translatable("rec2.bunker.sign.line1"))
                    .setLine(1, Component.translatable("rec2.bunker.sign.line2"))
                    .setLine(2, Component.translatable("rec2.bunker.sign.line3"))
                    .setLine(3, Component.translatable("rec2.bunker.sign.line4"))
                    .asImmutable(), SignTextSlot.FRONT);
            // Waxed so players cannot edit the text.
            sign.setWaxed(true);
            sign.setChanged();
        }

        // Les blocs posés avec le drapeau 2 ne mettent pas à jour leur forme :
        // on l'ajuste ici, puis on relie les barreaux à leurs voisins.
        for (BlockPos p : placed) {
            BlockState s = level.getBlockState(p);
            // Flag 2 skipped neighbour updates, so each placed block recomputes its shape from its
            // now-final neighbours.
            BlockState u = Block.updateFromNeighbourShapes(s, level, p);
            if (u != s) level.setBlock(p, u, Block.UPDATE_CLIENTS);
        }
        for (BlockPos p : placed) {
            BlockState s = level.getBlockState(p);
            if (!s.is(Blocks.IRON_BARS)) continue;
            // Done after the shape pass so each bar's connections read final neighbours; a side
            // connects to another bar or to a sturdy face.
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos n = p.relative(d);
                BlockState ns = level.getBlockState(n);
                s = s.setValue(IronBarsBlock.PROPERTY_BY_DIRECTION.get(d),
                        ns.is(Blocks.IRON_BARS) || ns.isFaceSturdy(level, n, d.getOpposite()));
            }
            level.setBlock(p, s, Block.UPDATE_CLIENTS);
        }
        // Renvoie les blocs posés aux clients.
        for (BlockPos p : placed) {
            // Flag 3 resends every placed block, since the passes above used flag 2.
            level.sendBlockUpdated(p, level.getBlockState(p), level.getBlockState(p), Block.UPDATE_ALL);
        }

        // The lower door half, which ensure stores as the entrance.
        return doorPos;
    }

    /** Creuse le sous-sol sous la maison, avec son échelle et le portail. */
    private static void buildBasement(ServerLevel level, Frame f) {
        Direction front = f.front();
        Direction right = front.getCounterClockWise();
        // On charge les chunks autour de l'entrée avant de construire.
        for (int cx = (f.origin().getX() - 16) >> 4; cx <= (f.origin().getX() + 16) >> 4; cx++) {
            for (int cz = (f.origin().getZ() - 16) >> 4; cz <= (f.origin().getZ() + 16) >> 4; cz++) {
                // Same chunk preload as in build, centred on the door.
                level.getChunk(cx, cz);
            }
        }
        // Uses BunkerDimension's lookup here, unlike build's private block helper.
        BlockState concrete = BunkerDimension.block("light_gray_concrete");
        BlockState air = Blocks.AIR.defaultBlockState();
        List<BlockPos> placed = new ArrayList<>();

        // --- boutons de part et d'autre de la porte ---
        set(level, f.at(1, 1, 1), Blocks.STONE_BUTTON.defaultBlockState()
                .setValue(ButtonBlock.FACE, AttachFace.WALL).setValue(ButtonBlock.FACING, front), placed);
        set(level, f.at(-1, 1, -1), Blocks.STONE_BUTTON.defaultBlockState()
                .setValue(ButtonBlock.FACE, AttachFace.WALL)
                .setValue(ButtonBlock.FACING, front.getOpposite()), placed);
        // Une trappe en fer au niveau du sol de la maison est retirée.
        if (level.getBlockState(f.at(0, 0, -2)).is(Blocks.IRON_TRAPDOOR)) {
            set(level, f.at(0, 0, -2), air, placed);
        }

        // --- la salle : murs, sol et plafond en béton ---
        for (int lx = -6; lx <= 6; lx++) {
            for (int lz = -13; lz <= -2; lz++) {
                for (int ly = -17; ly <= -10; ly++) {
                    // Shell is the outer layer of a 13 x 12 x 8 box from ly -17 to -10; everything
                    // inside is cleared to air.
                    boolean shell = Math.abs(lx) == 6 || lz == -13 || lz == -2
                            || ly == -17 || ly == -10;
                    set(level, f.at(lx, ly, lz), shell ? concrete : air, placed);
                }
            }
        }
        // --- le puits en béton autour de l'échelle, entre la maison et la salle ---
        for (int ly = -9; ly <= -2; ly++) {
            // Four concrete sides around column (0, -2) from ly -9 to -2, leaving the ladder
            // column open between house and room.
            for (int[] o : new int[][]{{-1, -2}, {1, -2}, {0, -3}, {0, -1}}) {
                set(level, f.at(o[0], ly, o[1]), concrete, placed);
            }
        }

        // --- le mur d'appui de l'échelle dans la salle ---
        for (int ly = -16; ly <= -10; ly++) {
            set(level, f.at(0, ly, -1), concrete, placed);
        }

        // --- l'échelle, du sol de la salle jusque sous la maison ---
        BlockState ladder = Blocks.LADDER.defaultBlockState()
                .setValue(LadderBlock.FACING, front.getOpposite());
        // Ladder runs from just above the room floor to ly -2, right under the trapdoor at -1.
        for (int ly = -16; ly <= -2; ly++) set(level, f.at(0, ly, -2), ladder, placed);
        // Trappe en fer en haut du puits.
        set(level, f.at(0, -1, -2), Blocks.IRON_TRAPDOOR.defaultBlockState()
                .setValue(TrapDoorBlock.FACING, front).setValue(TrapDoorBlock.HALF, Half.TOP), placed);

        // --- levier au sol, à côté de la trappe ---
        set(level, f.at(1, 0, -2), Blocks.LEVER.defaultBlockState()
                .setValue(LeverBlock.FACE, AttachFace.FLOOR).setValue(LeverBlock.FACING, front), placed);

        // --- quatre lampes au plafond ---
        for (int lx : new int[] {-3, 3}) {
            // Lamps sit in the ceiling layer ly -10.
            for (int lz : new int[] {-5, -9}) BunkerDimension.lamp(level, f.at(lx, -10, lz));
        }

        // --- bandes jaunes et noires au sol devant le portail ---
        for (int lx = -2; lx <= 2; lx++) {
            // lx + lz & 1 parses as (lx + lz) & 1, giving a checkerboard; the & works for negative
            // values too, e.g. -1 & 1 is 1.
            for (int lz : new int[] {-11, -10}) {
                set(level, f.at(lx, -17, lz),
                        BunkerDimension.block((lx + lz & 1) == 0 ? "yellow_concrete" : "black_concrete"), placed);
            }
        }

        // --- tonneaux dans un coin ---
        set(level, f.at(-5, -16, -3), Blocks.BARREL.defaultBlockState(), placed);
        set(level, f.at(-5, -16, -4), Blocks.BARREL.defaultBlockState(), placed);
        set(level, f.at(-5, -15, -3), Blocks.BARREL.defaultBlockState(), placed);

        // --- bouches d'aération et cadre de l'autre côté ---
        set(level, f.at(5, -16, -5), BunkerBlocks.FRAME_VENT.defaultBlockState(), placed);
        set(level, f.at(5, -16, -6), BunkerBlocks.FRAME_VENT.defaultBlockState(), placed);
        set(level, f.at(5, -15, -5), BunkerBlocks.FRAME.defaultBlockState(), placed);

        // --- le portail, au fond de la salle ---
        BunkerDimension.buildGate(level, (lx, ly) -> f.at(lx, -16 + ly, -12), right);

        // Placed blocks used flag 2, so they are resent to clients with flag 3. Blocks placed by
        // lamp and buildGate are not in placed.
        for (BlockPos p : placed) {
            level.sendBlockUpdated(p, level.getBlockState(p), level.getBlockState(p), Block.UPDATE_ALL);
        }
        LOGGER.info("Bunker : sous-sol et portail construits sous {}", f.origin().toShortString());
    }

    private static void set(ServerLevel level, BlockPos pos, BlockState state, List<BlockPos> placed) {
        // Flag 2 sends the change to clients without neighbour updates; callers fix shapes or
        // resend afterwards.
        level.setBlock(pos, state, Block.UPDATE_CLIENTS);
        placed.add(pos);
    }

    private static void load(MinecraftServer server) {
        // The path is resolved once per server start; save does nothing while it is null.
        file = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize().resolve(FILE_NAME);
        entrance = null;
        front = Direction.SOUTH;
        basement = false;
        // Without a file every field keeps the defaults set above, so the next ensure picks a new
        // site.
        if (!Files.exists(file)) return;
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(file)) {
            p.load(in);
            entrance = new BlockPos(Integer.parseInt(p.getProperty("x")),
                    Integer.parseInt(p.getProperty("y")), Integer.parseInt(p.getProperty("z")));
            // Missing or unknown face names, and vertical ones, fall back to SOUTH.
            Direction d = Direction.byName(p.getProperty("face", "south"));
            front = d == null || !d.getAxis().isHorizontal() ? Direction.SOUTH : d;
            basement = "1".equals(p.getProperty("sous_sol", "0"));
            // With no "portail" key a built basement counts as gate version 1, which is older than
            // GATE_VERSION and makes ensure rebuild the gate.
            gate = Integer.parseInt(p.getProperty("portail", basement ? "1" : "0"));
        } catch (Exception e) {
            LOGGER.warn("Impossible de lire {}", file, e);
            // A missing or non-numeric coordinate ends up here, and the world is treated as having
            // no entrance.
            entrance = null;
        }
    }

    private static void save() {
        // Nothing is written before load has set the path or before a site exists.
        if (file == null || entrance == null) return;
        Properties p = new Properties();
        p.setProperty("x", Integer.toString(entrance.getX()));
        p.setProperty("y", Integer.toString(entrance.getY()));
        p.setProperty("z", Integer.toString(entrance.getZ()));
        p.setProperty("face", front.getSerializedName());
        p.setProperty("sous_sol", basement ? "1" : "0");
        p.setProperty("portail", Integer.toString(gate));
        try (Writer out = Files.newBufferedWriter(file)) {
            // Overwrites the whole file with the current values on every call.
            p.store(out, "REC 2 - entree du bunker");
        } catch (Exception e) {
            LOGGER.warn("Impossible d'enregistrer {}", file, e);
        }
    }
}
