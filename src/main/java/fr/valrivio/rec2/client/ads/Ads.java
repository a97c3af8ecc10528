package fr.valrivio.rec2.client.ads;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import fr.valrivio.rec2.StoryWorld;
import fr.valrivio.rec2.client.pc.PcScreen;
import fr.valrivio.rec2.client.video.Playback;
import fr.valrivio.rec2.client.video.UcubeVideos;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Le déclencheur des pubs de l'OS, côté client.
 *
 * {@link #next()} suit la séquence fixe ({@link Ad#ALL}) puis, quand elle est
 * épuisée, tire au hasard parmi ses six dernières pubs. Le compteur
 * d'apparitions est enregistré dans le dossier du monde de l'histoire, pour
 * survivre à un rechargement.
 */
public final class Ads {
	private Ads() {
	}

	private static final Logger LOGGER = LoggerFactory.getLogger("rec2");
	private static final String FILE_NAME = "rec2_pubs.dat";
	private static final int FILE_VERSION = 1;

	/**
	 * Les pubs ne commencent qu'une fois {@link UcubeVideos#elapsed()} arrivé
	 * à 18 000 ticks.
	 */
	public static final int START_TICKS = 18_000;
	/** Premier délai, tiré au hasard. */
	private static final int FIRST_MIN = 200;
	private static final int FIRST_MAX = 600;
	/** Délai entre deux pubs. */
	private static final int GAP_MIN = 760;
	private static final int GAP_MAX = 1_360;
	/** Nouvelle tentative si une vidéo joue ou que l'écran n'est pas libre. */
	private static final int RETRY = 100;

	private static final RandomSource RANDOM = RandomSource.create();

	/** {@code null} : hors du monde de l'histoire. */
	private static Path file;
	private static int shown;
	/** < 0 : pas encore tiré. */
	private static int countdown = -1;
	private static int saveTimer;
	/** Posée par {@code /rec ad [n]} : jouée au prochain tick où l'écran est libre. */
	private static Ad forced;

	public static void register() {
		ClientTickEvents.END_CLIENT_TICK.register(Ads::tick);

		ClientPlayConnectionEvents.JOIN.register((handler, sender, mc) -> mc.execute(() -> load(mc)));
		ClientPlayConnectionEvents.DISCONNECT.register((handler, mc) -> {
			// Save before clearing file, otherwise save() would no longer know where to write.
			save();
			file = null;
			shown = 0;
			countdown = -1;
			forced = null;
			AdPopup.close();
		});

		ClientCommandRegistrationCallback.EVENT.register((dispatcher, context) -> dispatcher.register(ClientCommands.literal("rec")
				.then(ClientCommands.literal("ad")
						.executes(c -> {
							forced = next();
							return 1;
						})
						.then(ClientCommands.argument("number", IntegerArgumentType.integer(1, Ad.ALL.size()))
								.executes(c -> {
									forced = Ad.byId(IntegerArgumentType.getInteger(c, "number"));
									c.getSource().sendFeedback(Component.translatable(
											"rec2.ads.command", forced.id(), forced.level()));
									return 1;
								})
						)
				)
		));
	}

	public static int shown() {
		return shown;
	}

	/** Ticks restants avant la prochaine pub. */
	public static int countdown() {
		return countdown;
	}

	/** La pub que la prochaine apparition jouera. */
	public static Ad next() {
		// While shown is below the size of the fixed sequence, the next ad is the entry at that
		// index, so each ad plays once, in order.
		if (shown < Ad.ALL.size()) {
			return Ad.ALL.get(shown);
		}
		// Once the sequence is exhausted, it draws one of the last six entries at random: with ten
		// ads, indexes 4 through 9.
		return Ad.ALL.get(Ad.ALL.size() - 6 + RANDOM.nextInt(6));
	}

	private static void tick(Minecraft mc) {
		AdPopup.tick();

		if (mc.player == null) {
			return;
		}

		Screen screen = mc.gui.screen();

		// Une pub forcée passe avant tout, sans compter dans les vues.
		if (forced != null && (screen == null || screen instanceof PcScreen)) {
			show(mc, forced, false);
			forced = null;
			return;
		}

		// While a popup is active, AdScreen is reopened as soon as the screen is freed, and
		// countdown stays frozen.
		if (AdPopup.active()) {
			if (screen == null) {
				mc.gui.setScreen(new AdScreen());
			}
			return;
		}

		// Hors du monde de l'histoire, en pause ou avant START_TICKS : pas de décompte.
		if (file == null || mc.isPaused() || UcubeVideos.elapsed() < START_TICKS) {
			return;
		}

		if (countdown < 0) {
			// nextInt excludes its bound, so the first delay falls between 200 and 599 ticks.
			countdown = FIRST_MIN + RANDOM.nextInt(FIRST_MAX - FIRST_MIN);
			// Saved at once so that a reload keeps the delay already drawn rather than drawing a
			// new one.
			save();
		}

		if (countdown > 0) {
			countdown--;
		} else if (Playback.isActive() || (screen != null && !(screen instanceof PcScreen))) {
			countdown = RETRY;
		} else {
			show(mc, next(), true);
			// The gap falls between 760 and 1 359 ticks; saving right away keeps shown and
			// countdown consistent on disk.
			countdown = GAP_MIN + RANDOM.nextInt(GAP_MAX - GAP_MIN);
			save();
		}

		// Periodic save every 1 200 ticks, so an abrupt exit loses at most that much of the
		// countdown.
		if (++saveTimer >= 1_200) {
			saveTimer = 0;
			save();
		}
	}

	private static void show(Minecraft mc, Ad ad, boolean counts) {
		// Forced ads pass counts=false, so they never advance the sequence.
		if (counts) shown++;
		LOGGER.info("Pub n°{} (niveau {}), {} vues", ad.id(), ad.level(), shown);
		AdPopup.open(ad);
		if (mc.gui.screen() == null) {
			mc.gui.setScreen(new AdScreen());
		}
	}

	private static void load(Minecraft mc) {
		// State is reset before the checks, so any early return leaves the client outside the
		// story world with no file.
		file = null;
		shown = 0;
		countdown = -1;

		MinecraftServer server = mc.getSingleplayerServer();
		// Only a singleplayer world has a local folder; in multiplayer, file stays null and
		// nothing counts.
		if (server == null) return;

		Path root = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
		if (!StoryWorld.active()) return;

		file = root.resolve(FILE_NAME);
		if (!Files.exists(file)) return;

		try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
			// Unknown version: the file is ignored and the state stays at zero, -1.
			if (in.readInt() != FILE_VERSION) return;
			shown = in.readInt();
			countdown = in.readInt();
		} catch (Exception e) {
			LOGGER.warn("Impossible de lire {}", file, e);
		}
	}

	private static void save() {
		Path target = file;
		if (target == null) return;

		try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(target))) {
			out.writeInt(FILE_VERSION);
			out.writeInt(shown);
			out.writeInt(countdown);
		} catch (Exception e) {
			LOGGER.warn("Impossible d'écrire {}", file, e);
		}
	}
}
