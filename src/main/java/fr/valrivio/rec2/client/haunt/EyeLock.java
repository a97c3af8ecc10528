package fr.valrivio.rec2.client.haunt;

import fr.valrivio.rec2.client.assistant.AssistantConfig;
import fr.valrivio.rec2.client.assistant.VoiceOutput;
import fr.valrivio.rec2.client.glitch.EyePixels;
import fr.valrivio.rec2.client.glitch.GlitchLauncher;
import fr.valrivio.rec2.client.pc.PcScreen;

import java.util.Random;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Écran verrouillé de {@code L'Œil} : l'ordinateur ne répond plus.
 *
 * <p>D'abord le glitch d'arrivée, puis l'œil dont les paupières s'ouvrent, avant que l'écran
 * rende la main.
 */
public class EyeLock extends Screen {
	/**
	 * All state below except the logger is static, so one voice preparation is shared by every
	 * lock screen opened in the session.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger("rec2");

	/* Durées du glitch puis de l'œil, en millisecondes. */
	public static final long GLITCH_MS = 1800;
	public static final long EYE_MS = 9500;

	private static final long EXTERNAL_WAIT_MS = 1500;
	private static final long MAX_VOICE_WAIT_MS = 15000;
	private static final long RETRY_MS = 60000;

	/** Coupe la voix de l'œil. */
	public static volatile boolean silent;
	private static volatile CompletableFuture<byte[]> voice;
	private static long lastAttempt;
	private static long waitSince;

	private final long startedAt = Util.getMillis();
	private final boolean backToPc;
	private final Random random = new Random();
	private boolean spoke;
	private boolean eyeSound;
	private boolean closing;

	private EyeLock(boolean backToPc) {
		super(Component.literal(""));
		this.backToPc = backToPc;
	}

	/**
	 * When speech is turned off in the user's config, a fresh default config is used so the eye
	 * can still speak.
	 */
	private static AssistantConfig voiceConfig() {
		AssistantConfig config = AssistantConfig.get();
		return config.tts == AssistantConfig.Tts.OFF ? new AssistantConfig() : config;
	}

	/** Texte de la menace, dans la langue du jeu. */
	public static String threat() {
		return I18n.get("rec2.haunt.eye.threat");
	}

	/** Prépare la voix si ce n'est pas encore fait, ou réessaie après un échec assez ancien. */
	public static void preloadVoice() {
		if (silent) return;
		CompletableFuture<byte[]> v = voice;
		long now = Util.getMillis();
		// A null future means nothing was tried yet; a failed one is retried only once RETRY_MS
		// (one minute) has passed since the last attempt, so repeated calls do not hammer the
		// voice backend.
		if (v == null || (v.isCompletedExceptionally() && now - lastAttempt > RETRY_MS)) {
			lastAttempt = now;
			LOGGER.info("L'œil : préparation de la voix");
			voice = VoiceOutput.prepare(voiceConfig(), threat());
		}
	}

	/** Vrai quand la voix est prête, ou après une attente d'au plus {@link #MAX_VOICE_WAIT_MS}. */
	public static boolean readyToStart() {
		if (silent) return true;
		preloadVoice();
		CompletableFuture<byte[]> v = voice;
		long now = Util.getMillis();
		if (v != null && v.isDone()) {
			waitSince = 0;
			return true;
		}
		// waitSince stays 0 between waits, so the first call that finds the voice not done starts
		// the clock; it is reset on both exits so the next wait starts fresh.
		if (waitSince == 0) waitSince = now;
		// After 15000 ms the lock starts anyway; maybeSpeak then falls back to synthesising on the
		// spot.
		if (now - waitSince > MAX_VOICE_WAIT_MS) {
			waitSince = 0;
			return true;
		}
		return false;
	}

	/** Vrai si la voix a été préparée sans erreur. */
	public static boolean voiceReady() {
		CompletableFuture<byte[]> v = voice;
		return v != null && v.isDone() && !v.isCompletedExceptionally();
	}

	/** Bloque l'écran et lance l'œil. */
	public static void start(Minecraft mc) {
		LOGGER.info("L'œil : l'ordinateur est bloqué");
		GlitchLauncher.launchEye(GLITCH_MS, EYE_MS);
		// Read before setScreen replaces the current screen, otherwise the PC could never be
		// detected.
		boolean pc = mc.gui.screen() instanceof PcScreen;
		mc.gui.setScreen(new EyeLock(pc));
		// Two bass notes at nearly the same volume are played together.
		mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_BASS.value(), 0.5f, 1.0f));
		mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_BASS.value(), 0.53f, 1.0f));
	}

	/** Temps écoulé dans cet écran. */
	public long elapsed() {
		return Util.getMillis() - startedAt;
	}

	/** L'œil n'apparaît qu'une fois le glitch terminé. */
	public boolean eyeVisible() {
		return elapsed() >= GLITCH_MS;
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public boolean shouldCloseOnEsc() {
		return false;
	}

	/**
	 * Swallowing every key and click, with Esc disabled above, keeps the player locked out until
	 * tick closes the screen.
	 */
	@Override
	public boolean keyPressed(KeyEvent event) {
		return true;
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		return true;
	}

	@Override
	public void tick() {
		long t = elapsed();
		// The eyeSound flag makes the eye's note play once, on the first tick after the glitch.
		if (t >= GLITCH_MS && !eyeSound) {
			eyeSound = true;
			minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_BASS.value(), 0.5f, 0.8f));
		}
		maybeSpeak();
		// closing guards against setting the screen twice if another tick arrives before the
		// screen change takes effect.
		if (t >= GLITCH_MS + EYE_MS && !closing) {
			closing = true;
			// Retour sur le PC si l'œil l'avait interrompu.
			minecraft.gui.setScreen(backToPc ? new PcScreen() : null);
		}
	}

	/**
	 * Called from both tick and rendering, so the spoke flag makes sure the threat is spoken at
	 * most once.
	 */
	private void maybeSpeak() {
		if (spoke) return;
		long t = elapsed();
		// Speech waits for the external eye: at once if it has reported being shown, after 3300 ms
		// while it is still running, otherwise as soon as the glitch ends.
		boolean now = GlitchLauncher.eyeShownAt != 0 ? true
				: GlitchLauncher.eyeRunning ? t >= 1300 + 2000
				: t >= GLITCH_MS;
		if (!now) return;

		// Set before the silent check so a muted eye is also never retried.
		spoke = true;
		if (silent) return;
		AssistantConfig config = voiceConfig();
		// The preloaded audio is played when available; otherwise the text is spoken directly,
		// which may take longer.
		if (voiceReady()) {
			VoiceOutput.playNow(voice.join(), config.voiceVolume,
					error -> LOGGER.warn("L'œil : voix indisponible ({})", error));
		} else {
			VoiceOutput.speak(config, threat(), error -> LOGGER.warn("L'œil : voix indisponible ({})", error));
		}
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		// Aucun fond : tout est dessiné dans extractRenderState.
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		int w = this.width;
		int h = this.height;
		long t = elapsed();
		maybeSpeak();

		g.fill(0, 0, w, h, 0xFF000000);

		// L'arrivée : le glitch.
		if (t < GLITCH_MS) {
			drawGlitch(g, w, h, (float) t / GLITCH_MS);
			return;
		}

		// Puis l'œil en gros pixels, que les paupières ouvrent peu à peu.
		long et = t - GLITCH_MS;
		// Eye pixel size: the 10-row eye takes about a quarter of the height, with at least 2 px;
		// e.g. h=480 gives px=12.
		int px = Math.max(2, h / 4 / EyePixels.ROWS);
		int ox = (w - EyePixels.COLS * px) / 2;
		int oy = (h - EyePixels.ROWS * px) / 2;

		float lid = EyePixels.lid(et);
		for (int r = 0; r < EyePixels.ROWS; r++) {
			if (!EyePixels.rowVisible(r, lid)) continue;
			String row = EyePixels.EYE[r];
			for (int c = 0; c < EyePixels.COLS; c++) {
				int color = EyePixels.color(row.charAt(c));
				if (color != 0) {
					g.fill(ox + c * px, oy + r * px, ox + (c + 1) * px, oy + (r + 1) * px, color);
				}
			}
		}
		if (EyePixels.showSlit(lid)) {
			// The closed-lid slit is one pixel tall, centred on the middle row boundary.
			int y = oy + (EyePixels.ROWS / 2) * px - px / 2;
			g.fill(ox + px, y, ox + (EyePixels.COLS - 1) * px, y + px, EyePixels.color('X'));
		}
	}

	private void drawGlitch(GuiGraphicsExtractor g, int w, int h, float t) {
		// Un éclat franc de temps en temps !
		if (random.nextFloat() < 0.08f) {
			g.fill(0, 0, w, h, random.nextBoolean() ? 0xFFFFFFFF : 0xFF000000);
			return;
		}

		// Des bandes de couleur décalées, de plus en plus nombreuses.
		int bands = 10 + (int) (30 * t);
		for (int i = 0; i < bands; i++) {
			int y = random.nextInt(h);
			int bh = 1 + random.nextInt(4 + (int) (30 * t));
			// x ranges from -w/4 to w/4, so each full-width band is shifted sideways and clamped
			// to the screen below.
			int x = random.nextInt(w / 2) - w / 4;
			int[] colors = {0xFFE02020, 0xFF20E0E0, 0xFF20E020, 0xFFE020E0, 0xFFFFFFFF, 0xFF404040};
			g.fill(Math.max(0, x), y, Math.min(w, x + w), y + bh, colors[random.nextInt(colors.length)]);
		}

		// Le mot qui saute.
		if (t > 0.5f && random.nextFloat() < 0.3f) {
			g.pose().pushMatrix();
			g.pose().translate(w / 2f + random.nextInt(9) - 4f, h / 2f);
			g.pose().scale(4f, 4f);
			Component text = Component.translatable("rec2.glitch.text");
			g.text(font, text, -font.width(text) / 2, -4, 0xFFFF2020, false);
			g.pose().popMatrix();
		}
	}
}
