// Stand-in for the host's WorldPresets: the normal world, a noise generator over the vanilla biomes.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;

public final class WorldPresets {
    private WorldPresets() {
    }

    public static WorldDimensions createNormalWorldDimensions(HolderLookup.Provider registries) {
        // The biome source here is empty, not Minecraft's overworld biomes.
        return new WorldDimensions(new NoiseBasedChunkGenerator(new BiomeSource() {
        }, Holder.direct(new NoiseGeneratorSettings("overworld"))));
    }
}
