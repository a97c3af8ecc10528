package fr.valrivio.rec2;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decides which worlds play the story: a world folder named "il_te_voit",
 * a world carrying the marker file, or a freshly created world, which then
 * gets the marker file.
 */
public final class StoryWorld {

	private static final Logger LOGGER = LoggerFactory.getLogger(Rec2.MOD_ID);
	private static final String MOD_WORLD_FOLDER = "il_te_voit";
	/**
	 * With MOD_ID "rec2" this resolves to "rec2_histoire", a name LegacyIds also migrates from the
	 * old prefix.
	 */
	private static final String MARKER = Rec2.MOD_ID + "_histoire";

	// "Freshly created": the server has barely started running.
	private static final long FRESH_TICKS = 100L;

	/**
	 * Written on the server thread and read from elsewhere, so it is volatile; it falls back to
	 * false when the server stops.
	 */
	private static volatile boolean active;

	/** Lets the story start in automated-test worlds. */
	public static volatile boolean storyInTestWorlds = false;

	private StoryWorld() {
	}

	public static void register() {
		ServerLifecycleEvents.SERVER_STARTED.register(server -> active = decide(server));
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> active = false);
	}

	public static boolean active() {
		return active;
	}

	private static boolean decide(MinecraftServer server) {
		Path root = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();

		// The story world, identified by folder name.
		if (root.getFileName() != null && MOD_WORLD_FOLDER.equals(root.getFileName().toString())) {
			return true;
		}
		// A world where the story was already started.
		Path marker = root.resolve(MARKER);
		// Once marked, a world stays in the story no matter how old it is.
		if (Files.exists(marker)) {
			return true;
		}
		// Automated tests run in worlds that look fresh; they stay out of the story
		// unless storyInTestWorlds asks for it.
		boolean automatedTest = System.getProperty("fabric.client.gametest") != null;
		// Test worlds would otherwise pass the freshness check and get marked.
		if (automatedTest && !storyInTestWorlds) {
			return false;
		}
		// A brand new world: the first launch starts the story.
		if (server.overworld().getGameTime() <= FRESH_TICKS) {
			// A failed write only logs a warning and the story still starts; on a later launch the
			// world is past 100 ticks, so it drops out of the story.
			try {
				Files.writeString(marker, "Ce monde joue l'histoire du mod REC 2.\n");
			} catch (Exception e) {
				LOGGER.warn("Impossible de marquer le monde pour l'histoire", e);
			}
			LOGGER.info("Nouveau monde « {} » : l'histoire commence", root.getFileName());
			return true;
		}
		return false;
	}
}
