// Stand-in for the host's WorldOpenFlows: opens a save, or creates one with its settings and dimensions.
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

public class WorldOpenFlows {
    private final Minecraft minecraft;

    public WorldOpenFlows(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void openWorld(String folder, Runnable onCancel) {
        if (!minecraft.getLevelSource().levelExists(folder)) {
            onCancel.run();
            return;
        }
        minecraft.scheduleJoin(minecraft.getLevelSource().getBaseDir().resolve(folder), null, null);
    }

    public void createFreshLevel(String folder, LevelSettings settings, WorldOptions options,
            Function<HolderLookup.Provider, WorldDimensions> dimensions, Screen parent) {
        // Every lookup gives a reference with no value; the game loads real registries from data
        // packs.
        HolderLookup.Provider registries = new HolderLookup.Provider() {
            @Override
            public <T> HolderLookup.RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> registry) {
                return key -> new Holder.Reference<>(key, null);
            }
        };
        WorldDimensions dims = dimensions.apply(registries);
        String biome = dims.overworld().getBiomeSource() instanceof FixedBiomeSource fixed
                ? fixed.biome().unwrapKey().map(k -> k.identifier().getPath()).orElse(null) : null;
        System.out.println("[screen] creating world \"" + settings.levelName() + "\" (" + settings.gameType().name().toLowerCase()
                + (biome == null ? "" : ", " + biome + " only") + ")");
        minecraft.scheduleJoin(minecraft.getLevelSource().getBaseDir().resolve(folder), settings, biome);
    }
}
