// Stand-in for the host's ServerLevel: a dimension on the server; biomes answer plainly (plains unless set).
package net.minecraft.server.level;

import java.util.function.BiFunction;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

public class ServerLevel extends Level {
    private static final Biome BIOME = new Biome();
    /** Biome name at a block column (x, z); plains everywhere unless a test or the start sets it. */
    public BiFunction<Integer, Integer, String> biomes = (x, z) -> "plains";

    public ServerLevel(ResourceKey<Level> dimension) {
        super(dimension);
    }

    /** Biome at quarter-block coordinates, as the world generator would give it. */
    public Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ) {
        return new Holder<>(BIOME, Biomes.key(biomes.apply(quartX << 2, quartZ << 2)));
    }
}
