package fr.valrivio.rec2.warroom;

import fr.valrivio.rec2.Rec2;
import fr.valrivio.rec2.altar.ComputerAltar;
import fr.valrivio.rec2.bunker.BunkerDimension;
import fr.valrivio.rec2.bunker.BunkerMap;
import fr.valrivio.rec2.bunker.BunkerPortal;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * La salle de guerre du bunker : une grande salle au bout d'un couloir qui part du sas d'arrivée,
 * avec ses écrans muraux et la table holographique de la surface.
 */
public final class WarRoom {
    private static final Logger LOGGER = LoggerFactory.getLogger("rec2");

    /**
     * These register when the class loads; init() forces that.
     */
    public static final EntityType<ScreenEntity> SCREEN = register("screen",
            EntityType.Builder.of(ScreenEntity::new, MobCategory.MISC).sized(0.5F, 0.5F).clientTrackingRange(10));
    public static final EntityType<HoloMapEntity> HOLO_MAP = register("holo_map",
            EntityType.Builder.of(HoloMapEntity::new, MobCategory.MISC).sized(1.0F, 0.5F).clientTrackingRange(10));

    /** What a new screen shows. */
    static final String DEFAULT_CONTENT = "static";

    /** Inner bounds of the room: x -16..16, z 16..48, floor at y 64, ceiling at y 75. */
    private static final int HALF_WIDTH = 16, NEAR_Z = 16, FAR_Z = 48, FLOOR = 64, CEILING = 75;
    /** Where the player arrives in the room, past the corridor, facing the screens. */
    public static final Vec3 ENTRY = new Vec3(0.5, FLOOR + 1, NEAR_Z + 2.5);
    /**
     * The room's centre: halfway between z 16 and 48, standing on the floor.
     */
    private static final Vec3 TABLE = new Vec3(0.5, FLOOR + 1, 32.5);

    /** Overworld terrain sampled for the table. */
    public record Holo(int minX, int minZ, int cell, int cols, int rows, short[] height, byte[] terrain, List<Pin> pins) {}

    /** A place on the table; label is a lang key; real pins are the story's places. */
    public record Pin(int x, int z, boolean real, String label) {}

    private WarRoom() {}

    /** Loads the class, which registers the entity types above. */
    public static void init() {}

    private static <T extends Entity> EntityType<T> register(String name, EntityType.Builder<T> builder) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, Rec2.id(name));
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
    }

    /** Builds the room and its corridor once, and puts the table back if it went missing. */
    public static void ensure(ServerLevel bunker) {
        BlockState wall = BunkerDimension.block("black_concrete");
        // Only one block is checked: the east wall at (17, 70, 32). If it is not black concrete,
        // the whole room and corridor are laid again, and three new screens are spawned.
        if (!bunker.getBlockState(new BlockPos(HALF_WIDTH + 1, FLOOR + 6, 32)).is(wall.getBlock())) {
            build(bunker, wall);
        }
        // Only a table inside the room's inner box counts; one elsewhere does not stop a new one
        // being added.
        AABB room = new AABB(-HALF_WIDTH, FLOOR, NEAR_Z, HALF_WIDTH + 1, CEILING, FAR_Z + 1);
        if (bunker.getEntitiesOfClass(HoloMapEntity.class, room).isEmpty()) {
            HoloMapEntity table = HOLO_MAP.create(bunker, EntitySpawnReason.EVENT);
            if (table != null) {
                table.snapTo(TABLE.x, TABLE.y, TABLE.z, 0.0F, 0.0F);
                bunker.addFreshEntity(table);
            }
        }
    }

    private static void build(ServerLevel level, BlockState wall) {
        BlockState floor = BunkerDimension.block("gray_concrete");
        BlockState air = Blocks.AIR.defaultBlockState();
        // La salle : coque de béton, intérieur vidé.
        for (int x = -HALF_WIDTH - 1; x <= HALF_WIDTH + 1; x++) {
            for (int z = NEAR_Z - 1; z <= FAR_Z + 1; z++) {
                for (int y = FLOOR; y <= CEILING; y++) {
                    boolean shell = Math.abs(x) == HALF_WIDTH + 1 || z == NEAR_Z - 1 || z == FAR_Z + 1 || y == FLOOR || y == CEILING;
                    // UPDATE_CLIENTS sends the change to clients without neighbour updates.
                    level.setBlock(new BlockPos(x, y, z), shell ? (y == FLOOR ? floor : wall) : air, Block.UPDATE_CLIENTS);
                }
            }
        }
        // Le couloir, du mur sud du sas (z = 5) au mur nord de la salle.
        BlockPos airlock = BunkerDimension.ARRIVAL_FLOOR;
        // Runs from the airlock's z + 5 to z 15, with 5 × 5 walls around a 3 × 3 air passage at x
        // −1..1.
        for (int z = airlock.getZ() + 5; z <= NEAR_Z - 1; z++) {
            for (int x = -2; x <= 2; x++) {
                for (int y = FLOOR; y <= FLOOR + 4; y++) {
                    boolean inside = Math.abs(x) <= 1 && y > FLOOR && y < FLOOR + 4;
                    boolean end = z == airlock.getZ() + 5 || z == NEAR_Z - 1;
                    // The two end walls only get their opening; the rest of them belongs to the rooms.
                    if (end && !inside) continue;
                    level.setBlock(new BlockPos(x, y, z), inside ? air : (y == FLOOR ? floor : wall), Block.UPDATE_CLIENTS);
                }
            }
        }
        // 4 × 4 lamps one block below the ceiling: x −12, −4, 4, 12 by z 20, 28, 36, 44.
        for (int x = -12; x <= 12; x += 8) {
            for (int z = 20; z <= 44; z += 8) {
                BunkerDimension.lamp(level, new BlockPos(x, CEILING - 1, z));
            }
        }
        // Trois écrans sur le mur du fond, tournés vers l'entrée.
        float yaw = 180.0F;
        // z 48.96 is just inside the far wall at z 49, and yaw 180 faces −z, toward the entry.
        // Side panels span x −12.5..−6.5 and 7.5..13.5; the centre one spans −3.5..4.5, leaving
        // 3-block gaps. All three are 16:9.
        screen(level, -9.5, FLOOR + 5.0, FAR_Z + 0.96, yaw, 6.0F, 3.375F, "map");
        screen(level, 0.5, FLOOR + 5.0, FAR_Z + 0.96, yaw, 8.0F, 4.5F, "replay");
        screen(level, 10.5, FLOOR + 5.0, FAR_Z + 0.96, yaw, 6.0F, 3.375F, DEFAULT_CONTENT);
        LOGGER.info("Bunker : salle de guerre construite");
    }

    /** Spawns a wall screen at the panel's centre, facing {@code yaw}; null when it can't be added. */
    public static ScreenEntity screen(Level level, double x, double y, double z, float yaw, float width, float height, String content) {
        ScreenEntity screen = SCREEN.create(level, EntitySpawnReason.COMMAND);
        if (screen == null) {
            return null;
        }
        screen.snapTo(x, y, z, yaw, 0.0F);
        screen.setSize(width, height);
        screen.setContent(content);
        // Also null when the level refuses the entity.
        return level.addFreshEntity(screen) ? screen : null;
    }

    /**
     * Samples the overworld on a cells × cells grid covering the story's places (the computer, the
     * bunker's entrance, the spawn) and the player's trail.
     */
    public static Holo sampleHolo(MinecraftServer server, int cells, List<int[]> trailXZ) {
        ServerLevel overworld = server.overworld();
        BlockPos spawn = overworld.getRespawnData().pos();
        List<Pin> pins = new ArrayList<>();
        // The spawn pin is always present, so the point list is never empty and the min and max
        // below always get set.
        pins.add(new Pin(spawn.getX(), spawn.getZ(), false, "rec2.warroom.pin.spawn"));
        BlockPos computer = ComputerAltar.site();
        if (computer != null) pins.add(new Pin(computer.getX(), computer.getZ(), true, "rec2.warroom.pin.computer"));
        BlockPos bunker = BunkerPortal.entrance();
        if (bunker != null) pins.add(new Pin(bunker.getX(), bunker.getZ(), true, "rec2.warroom.pin.bunker"));

        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        // A copy, so the caller's trail list is left unchanged.
        List<int[]> points = new ArrayList<>(trailXZ);
        for (Pin p : pins) points.add(new int[] {p.x(), p.z()});
        for (int[] p : points) {
            minX = Math.min(minX, p[0]);
            maxX = Math.max(maxX, p[0]);
            minZ = Math.min(minZ, p[1]);
            maxZ = Math.max(maxZ, p[1]);
        }
        // Square board with a 32-block margin around everything shown.
        int span = Math.max(maxX - minX, maxZ - minZ) + 64;
        // Ceiling division, at least 1; cells must be above 0. A span of 164 over 64 cells gives
        // cell 3, a board 192 blocks wide.
        int cell = Math.max(1, (span + cells - 1) / cells);
        // Centres the board on the box's midpoint: midpoint 50, cell 3 and 64 cells give an origin
        // of 50 − 96 = −46.
        int originX = (minX + maxX) / 2 - cell * cells / 2;
        int originZ = (minZ + maxZ) / 2 - cell * cells / 2;
        short[] height = new short[cells * cells];
        byte[] terrain = new byte[cells * cells];
        for (int r = 0; r < cells; r++) {
            for (int c = 0; c < cells; c++) {
                // Each cell is sampled at its centre.
                int x = originX + c * cell + cell / 2;
                int z = originZ + r * cell + cell / 2;
                // Row-major: rows run along z, columns along x.
                height[r * cells + c] = (short) overworld.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                terrain[r * cells + c] = BunkerMap.terrainAt(overworld, x, z);
            }
        }
        // Always square. Pins are stored as an unmodifiable copy, and the trail itself is not
        // kept.
        return new Holo(originX, originZ, cell, cells, cells, height, terrain, List.copyOf(pins));
    }
}
