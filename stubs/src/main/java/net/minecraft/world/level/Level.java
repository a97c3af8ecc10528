// Stand-in for the host's Level: a dimension's block states and entities. The overworld is flat (stone below
// y 63, grass at 63, air above) unless a block was set; other dimensions are empty. Block changes are printed.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));
    /** Top of the flat overworld's ground: grass at this y, air above. */
    public static final int SURFACE = 63;

    /** What a dimension holds; a client level views its server level's contents. */
    public static final class Contents {
        final Map<BlockPos, BlockState> blocks = new HashMap<>();
        final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
        final List<Entity> entities = new ArrayList<>();
        final List<String> changes = new ArrayList<>();
        public long gameTime;

        /** Puts a block, with the block entity a sign has, without printing it. */
        public void putBlock(BlockPos pos, BlockState state) {
            blocks.put(pos, state);
            if (state.getBlock() instanceof WallSignBlock || state.getBlock() instanceof StandingSignBlock) {
                blockEntities.put(pos, new SignBlockEntity(pos));
            } else {
                blockEntities.remove(pos);
            }
        }

        public void forEachBlock(java.util.function.BiConsumer<BlockPos, BlockState> action) {
            blocks.forEach(action);
        }
    }

    private final ResourceKey<Level> dimension;
    protected final Contents contents;
    private final boolean clientSide;
    private final WorldBorder border = new WorldBorder();

    protected Level(ResourceKey<Level> dimension, Contents contents, boolean clientSide) {
        this.dimension = dimension;
        this.contents = contents;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public Contents contents() {
        return contents;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public long getGameTime() {
        return contents.gameTime;
    }

    /** Plains, unless the server level says otherwise. */
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getBiome(BlockPos pos) {
        return new net.minecraft.core.Holder.Reference<>(net.minecraft.world.level.biome.Biomes.PLAINS, new net.minecraft.world.level.biome.Biome());
    }

    /** The overworld's clock: the game time here. */
    public long getOverworldClockTime() {
        return contents.gameTime;
    }

    /**
     * Always clear weather here; in Minecraft this reports the level's rain state.
     */
    public boolean isRaining() {
        return false;
    }

    public boolean isThundering() {
        return false;
    }

    /** Daylight above the ground of the overworld, else the light of lamps, one less a block away: dark everywhere else. */
    public int getMaxLocalRawBrightness(BlockPos pos) {
        int light = dimension == OVERWORLD && pos.getY() > getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX(), pos.getZ()) - 1 ? 15 : 0;
        for (Map.Entry<BlockPos, BlockState> b : contents.blocks.entrySet()) {
            int emitted = b.getValue().getBlock().properties().lightEmission.applyAsInt(b.getValue());
            BlockPos at = b.getKey();
            if (emitted > light) {
                light = Math.max(light, emitted - Math.abs(at.getX() - pos.getX()) - Math.abs(at.getY() - pos.getY()) - Math.abs(at.getZ() - pos.getZ()));
            }
        }
        return light;
    }

    public int getMinSectionY() {
        return getMinY() >> 4;
    }

    public int getMaxSectionY() {
        return getMaxY() >> 4;
    }

    /**
     * The same y range, -64 to 319, for every dimension here; in Minecraft the nether and the end
     * span y 0 to 255.
     */
    public int getMinY() {
        return -64;
    }

    public int getMaxY() {
        return 319;
    }

    public WorldBorder getWorldBorder() {
        return border;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState set = contents.blocks.get(pos);
        if (set != null) return set;
        if (dimension != OVERWORLD || pos.getY() > SURFACE) return Blocks.AIR.defaultBlockState();
        return (pos.getY() == SURFACE ? Blocks.GRASS_BLOCK : Blocks.STONE).defaultBlockState();
    }

    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /**
     * Flags are ignored here and every change is stored and logged; in Minecraft they decide
     * neighbour updates and whether clients are told.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockPos at = pos.immutable();
        if (getBlockState(at).equals(state)) return false;
        contents.putBlock(at, state);
        contents.changes.add(at.toShortString() + " " + state);
        return true;
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return contents.blockEntities.get(pos);
    }

    /**
     * Does nothing here; in Minecraft the server level sends the changed block to watching
     * clients.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState before, BlockState after, int flags) {
    }

    /** Prints the block changes since the last call: each one, or a count when there are many. */
    public void flushChanges() {
        List<String> changes = contents.changes;
        if (changes.size() > 8) {
            System.out.println("[block] " + changes.size() + " blocks set in " + dimension.identifier() + ", last " + changes.getLast());
        } else {
            for (String c : changes) System.out.println("[block] " + c);
        }
        changes.clear();
    }

    /** Height of the first air block above the highest non-air block of the column. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        int top = dimension == OVERWORLD ? SURFACE : getMinY() - 1;
        for (Map.Entry<BlockPos, BlockState> e : contents.blocks.entrySet()) {
            BlockPos p = e.getKey();
            if (p.getX() == x && p.getZ() == z && p.getY() > top && !e.getValue().isAir()) top = p.getY();
        }
        while (top >= getMinY() && getBlockState(new BlockPos(x, top, z)).isAir()) top--;
        return top + 1;
    }

    /** Every chunk is loaded here. */
    public Object getChunk(int chunkX, int chunkZ) {
        return this;
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return true;
    }

    public boolean hasChunkAt(BlockPos pos) {
        return true;
    }

    /** The first block with collision along the ray (stepped every 1/20 block), or a miss. */
    public net.minecraft.world.phys.BlockHitResult clip(ClipContext context) {
        net.minecraft.world.phys.Vec3 from = context.from(), to = context.to();
        double length = to.subtract(from).length();
        for (double t = 0; t <= length; t += 0.05) {
            net.minecraft.world.phys.Vec3 at = from.lerp(to, length == 0 ? 0 : t / length);
            BlockPos pos = BlockPos.containing(at.x, at.y, at.z);
            BlockState state = getBlockState(pos);
            boolean solid = state.getBlock().properties().hasCollision
                    || (context.fluid() != ClipContext.Fluid.NONE && !state.getFluidState().isEmpty());
            if (solid) {
                // Where the ray enters the block: the last of the three face planes it crosses; the face
                // hit looks back along the ray on that axis.
                net.minecraft.world.phys.Vec3 d = to.subtract(from);
                double[] o = {from.x, from.y, from.z}, v = {d.x, d.y, d.z}, lo = {pos.getX(), pos.getY(), pos.getZ()};
                double[] back = new double[3];
                double enter = 0;
                for (int a = 0; a < 3; a++) {
                    if (v[a] == 0) continue;
                    double cross = ((v[a] > 0 ? lo[a] : lo[a] + 1) - o[a]) / v[a];
                    if (cross > enter) {
                        enter = cross;
                        back = new double[3];
                        back[a] = -v[a];
                    }
                }
                net.minecraft.core.Direction face = net.minecraft.core.Direction.getNearest(back[0], back[1], back[2], net.minecraft.core.Direction.UP);
                return new net.minecraft.world.phys.BlockHitResult(from.add(d.scale(enter)), face, pos, false);
            }
        }
        return net.minecraft.world.phys.BlockHitResult.miss(to, net.minecraft.core.Direction.UP, BlockPos.containing(to.x, to.y, to.z));
    }

    public void playLocalSound(double x, double y, double z, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source,
            float volume, float pitch, boolean distanceDelay) {
        System.out.printf(java.util.Locale.ROOT, "[sound] %s at %.1f %.1f %.1f volume %.2f pitch %.2f%n", sound.location(), x, y, z, volume, pitch);
    }

    /** True when no block with collision overlaps the box. */
    public boolean noCollision(AABB box) {
        for (int x = (int) Math.floor(box.minX()); x < box.maxX(); x++) {
            for (int y = (int) Math.floor(box.minY()); y < box.maxY(); y++) {
                for (int z = (int) Math.floor(box.minZ()); z < box.maxZ(); z++) {
                    if (getBlockState(new BlockPos(x, y, z)).getBlock().properties().hasCollision) return false;
                }
            }
        }
        return true;
    }

    public boolean noCollision(Entity entity, AABB box) {
        return noCollision(box);
    }

    public List<Entity> entities() {
        return contents.entities;
    }

    /**
     * Always accepted here; in Minecraft a level can refuse an entity.
     */
    public boolean addFreshEntity(Entity entity) {
        entity.setLevel(this);
        if (!contents.entities.contains(entity)) contents.entities.add(entity);
        System.out.println("[entity] added " + entity + " in " + dimension.identifier());
        return true;
    }

    public void removeEntity(Entity entity) {
        contents.entities.remove(entity);
    }

    public Entity getEntity(int id) {
        for (Entity e : contents.entities) if (e.getId() == id && !e.isRemoved()) return e;
        return null;
    }

    public Entity getEntity(UUID id) {
        for (Entity e : contents.entities) if (e.getUUID().equals(id) && !e.isRemoved()) return e;
        return null;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : List.copyOf(contents.entities)) {
            if (type.isInstance(e) && !e.isRemoved() && box.intersects(e.getBoundingBox()) && filter.test(type.cast(e))) {
                out.add(type.cast(e));
            }
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = getEntitiesOfClass(Entity.class, box, filter);
        out.remove(except);
        return out;
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        return getEntities(except, box, e -> true);
    }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : contents.entities) if (e instanceof Player p && !p.isRemoved()) out.add(p);
        return out;
    }

    /** One tick of the dimension's entities: portal travel, their ticks, the blocks they stand in. */
    public void tickEntities() {
        for (Entity e : List.copyOf(contents.entities)) {
            if (e.isRemoved() || e.level() != this) continue;
            e.baseTick();
            if (e.isRemoved() || e.level() != this) continue;
            BlockPos feet = e.blockPosition();
            for (BlockPos p : new BlockPos[] {feet, feet.above()}) {
                BlockState state = getBlockState(p);
                state.getBlock().inside(state, this, p, e);
            }
        }
        contents.entities.removeIf(Entity::isRemoved);
    }
}
