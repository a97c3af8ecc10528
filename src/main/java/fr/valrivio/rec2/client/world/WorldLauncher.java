package fr.valrivio.rec2.client.world;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens the campaign's singleplayer world. Creating a world and loading a world both
 * exist in vanilla; this class only names the save and decides which path to take.
 */
public final class WorldLauncher {

    private static final Logger LOGGER = LoggerFactory.getLogger("rec2");

    /** The folder name of the campaign save, under the game's saves directory. */
    public static final String WORLD_FOLDER = "il_te_voit";

    /** The level name shown in the world list. */
    public static final String WORLD_NAME = "REC 2: The Watcher";

    private WorldLauncher() {
    }

    /** Whether the campaign save already exists on this machine. */
    public static boolean worldExists(Minecraft mc) {
        // Checks only that the save folder exists, not that the save loads.
        return mc.getLevelSource().levelExists(WORLD_FOLDER);
    }

    /** Open the campaign world: load it, or create it fresh on first launch. */
    public static void launch(Minecraft mc, Screen fallback) {
        if (worldExists(mc)) {
            LOGGER.info("Ouverture de la sauvegarde {}", WORLD_FOLDER);
            // If opening fails or is cancelled, the fallback screen is shown.
            mc.createWorldOpenFlows().openWorld(WORLD_FOLDER, () -> mc.gui.setScreen(fallback));
            return;
        }

        LOGGER.info("Création de la sauvegarde {}", WORLD_FOLDER);
        // Survival on normal difficulty with difficulty unlocked, no commands and the default data
        // packs.
        LevelSettings settings = new LevelSettings(
                WORLD_NAME,
                GameType.SURVIVAL,
                new LevelSettings.DifficultySettings(Difficulty.NORMAL, false, false),
                false,
                WorldDataConfiguration.DEFAULT);

        // A random seed is used for each new save; the dimensions callback below shapes the
        // terrain.
        mc.createWorldOpenFlows()
                .createFreshLevel(WORLD_FOLDER, settings, WorldOptions.defaultWithRandomSeed(),
                        WorldLauncher::alphaDimensions, fallback);
    }

    /**
     * The standard overworld, with the biome source of its noise generator replaced
     * by plains only.
     */
    private static WorldDimensions alphaDimensions(HolderLookup.Provider registries) {
        WorldDimensions base = WorldPresets.createNormalWorldDimensions(registries);
        // Only a noise-based overworld can be rebuilt with its own settings; any other generator
        // is kept unchanged.
        if (base.overworld() instanceof NoiseBasedChunkGenerator generator) {
            Holder.Reference<Biome> plains = registries.lookupOrThrow(Registries.BIOME)
                    .getOrThrow(Biomes.PLAINS);
            return base.replaceOverworldGenerator(registries,
                    new NoiseBasedChunkGenerator(new FixedBiomeSource(plains), generator.generatorSettings()));
        }
        return base;
    }
}
