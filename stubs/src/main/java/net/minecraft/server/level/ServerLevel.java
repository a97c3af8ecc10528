// Stand-in for the host's ServerLevel: a dimension on the server; biomes answer plainly (plains unless set).
package net.minecraft.server.level;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import com.mojang.datafixers.util.Pair;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.storage.LevelData;

public class ServerLevel extends Level {
    private static final Biome BIOME = new Biome();
    /** Biome name at a block column (x, z); plains everywhere unless a test or the start sets it. */
    public BiFunction<Integer, Integer, String> biomes = (x, z) -> "plains";
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, new Contents(), false);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Biome at quarter-block coordinates, as the world generator would give it. */
    public Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ) {
        // quartY is ignored, so every height of a column has one biome.
        return new Holder.Reference<>(Biomes.key(biomes.apply(quartX << 2, quartZ << 2)), BIOME);
    }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        return getUncachedNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2);
    }

    /** Nearest matching biome on a square spiral of {@code step}-block steps, within {@code radius}. */
    public Pair<BlockPos, Holder<Biome>> findClosestBiome3d(Predicate<Holder<Biome>> test, BlockPos from, int radius, int step, int vertical) {
        // vertical is ignored and only the height of from is searched; the game also steps through
        // heights.
        for (int r = 0; r <= radius; r += step) {
            for (int dx = -r; dx <= r; dx += step) {
                for (int dz = -r; dz <= r; dz += step) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    BlockPos p = from.offset(dx, 0, dz);
                    Holder<Biome> b = getBiome(p);
                    if (test.test(b)) return new Pair<>(p, b);
                }
            }
        }
        return null;
    }

    public LevelData.RespawnData getRespawnData() {
        return server.getRespawnData();
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<ServerPlayer> players() {
        return (List<ServerPlayer>) super.players();
    }

    public void tick() {
        contents.gameTime++;
        tickEntities();
    }
}
