package fr.valrivio.rec2.client.haunt;

import com.mojang.blaze3d.platform.NativeImage;

import fr.valrivio.rec2.client.devices.DeviceChoice;
import fr.valrivio.rec2.client.pc.PcScreen;
import fr.valrivio.rec2.client.video.UcubeVideos;

import java.io.DataInputStream;
import java.io.EOFException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * La page du direct Ucube, en plein écran.
 *
 * <p>L'image vient de la webcam de l'hôte ({@code ffmpeg}), mise en basse définition, désaturée
 * vers le vert et couverte de grain. Si aucune webcam n'est disponible, le direct se rabat sur un
 * bruit analogique : il y a toujours quelque chose à voir.
 *
 * <p>Au tick de coupure, la caméra s'arrête et l'écran annonce la fin du direct, puis rend la main.
 */
public class LiveScreen extends Screen {
	private static final Logger LOGGER = LoggerFactory.getLogger("rec2");
	private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("rec2", "live_webcam");
	/** Basse définition assumée : c'est un flux mauvais, pas un jeu vidéo. */
	private static final int W = 192, H = 108;

	/** Tick où le direct est coupé. */
	public static final int CUT_TICK = 200;
	/** Durée totale de l'écran, coupure comprise. */
	public static final int TOTAL_TICKS = 280;
	/**
	 * Button index for the left mouse button in MouseButtonEvent.
	 */
	private static final int MOUSE_LEFT = 1;

	/** Empêche l'ouverture de la webcam. */
	public static volatile boolean cameraDisabled;

	private final boolean backToPc;
	private final Random random = new Random();
	private final NativeImage image = new NativeImage(W, H, false);
	private DynamicTexture texture;

	private Process ffmpeg;
	/**
	 * Written by the reader thread and read by the render thread, hence volatile; each frame is a
	 * new array, so a shown frame is never overwritten mid-read.
	 */
	private volatile byte[] latest;
	/** Au moins une image de la webcam a été reçue. */
	private volatile boolean gotFrame;
	/**
	 * Keeps the last frame received so the picture stays up when no new frame arrives.
	 */
	private byte[] shown;
	private int tick;
	private boolean closing;

	private LiveScreen(boolean backToPc) {
		super(Component.translatable("rec2.haunt.live.title"));
		this.backToPc = backToPc;
	}

	/** Ouvre le direct et marque la vidéo comme vue, comme le ferait une lecture. */
	public static void open(Minecraft mc, UcubeVideos.Video video, boolean backToPc) {
		video.watched = true;
		video.views++;
		UcubeVideos.save();
		mc.gui.setScreen(new LiveScreen(backToPc));
	}

	public int tickCount() {
		return tick;
	}

	public boolean cut() {
		return tick >= CUT_TICK;
	}

	/** Vrai une fois qu'une vraie image de webcam est affichée (sinon : bruit de secours). */
	public boolean hasCameraImage() {
		return gotFrame;
	}

	@Override
	protected void init() {
		// init runs again on resize; the texture check keeps the camera and texture from being
		// started twice.
		if (texture == null) {
			texture = new DynamicTexture(() -> "rec2_live", image);
			minecraft.getTextureManager().register(TEXTURE, texture);
			startCamera();
		}
	}

	private void startCamera() {
		/* Sans webcam choisie, le direct reste sur le bruit de secours. */
		String camera = DeviceChoice.camera();
		if (cameraDisabled || camera == null || camera.isEmpty()) return;

		try {
			// ffmpeg outputs raw RGB24 frames at exactly W×H, cropped to cover the frame, on
			// stdout; the reader depends on that size.
			ffmpeg = new ProcessBuilder(List.of(
					"ffmpeg", "-hide_banner", "-loglevel", "error",
					"-f", "dshow", "-rtbufsize", "64M", "-i", "video=" + camera,
					"-vf", "scale=" + W + ":" + H + ":force_original_aspect_ratio=increase,crop=" + W + ":" + H + ",fps=15",
					"-pix_fmt", "rgb24", "-f", "rawvideo", "-"))
					.redirectError(ProcessBuilder.Redirect.DISCARD)
					.start();
			Process p = ffmpeg;
			Thread reader = new Thread(() -> {
				try (DataInputStream in = new DataInputStream(p.getInputStream())) {
					while (true) {
						// One frame is W*H*3 = 192*108*3 = 62208 bytes; readFully blocks until a
						// whole frame arrives or the stream ends.
						byte[] frame = new byte[W * H * 3];
						in.readFully(frame);
						latest = frame;
						gotFrame = true;
					}
				} catch (EOFException ignored) {
					// Fin du flux : ffmpeg s'est arrêté.
				} catch (Exception e) {
					LOGGER.debug("Direct : lecture de la webcam interrompue", e);
				}
			}, "rec2-direct");
			// Daemon so a reader blocked on ffmpeg never keeps the game from exiting.
			reader.setDaemon(true);
			reader.start();
			LOGGER.info("Direct Ucube : webcam « {} »", camera);
		} catch (Exception e) {
			LOGGER.warn("Direct Ucube : impossible de lancer ffmpeg", e);
			/* Rien d'autre à faire : le direct reste sur le bruit de secours. */
		}
	}

	private void stopCamera() {
		if (ffmpeg != null) {
			// Killing ffmpeg closes its output, which ends the reader thread with EOFException.
			ffmpeg.destroyForcibly();
			ffmpeg = null;
		}
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void tick() {
		tick++;

		/* À la coupure, la caméra s'arrête net. */
		if (tick == CUT_TICK) {
			stopCamera();
			minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_BASS.value(), 0.5f, 0.9f));
		}

		if (tick >= TOTAL_TICKS) finish();
	}

	/** Mélange la dernière image de la webcam avec un bruit qui change à chaque frame. */
	private void updateImage() {
		byte[] frame = latest;
		if (frame != null) shown = frame;

		/* Une bande plus claire descend lentement sur l'image. */
		int roll = tick * 3 % (H + 30) - 15;
		for (int y = 0; y < H; y++) {
			// Roughly one line in 60 is shifted by up to 4 pixels, clamped to the image edges.
			int shift = (random.nextInt(60) == 0) ? random.nextInt(9) - 4 : 0;
			float line = (y & 1) == 0 ? 1.0f : 0.78f;
			float band = Math.abs(y - roll) < 6 ? 1.18f : 1.0f;
			for (int x = 0; x < W; x++) {
				float r, g, b;
				if (shown != null) {
					int sx = Mth.clamp(x + shift, 0, W - 1);
					int i = (y * W + sx) * 3;
					r = (shown[i] & 0xFF) / 255f;
					g = (shown[i + 1] & 0xFF) / 255f;
					b = (shown[i + 2] & 0xFF) / 255f;
					/* Presque monochrome, verdâtre. */
					float l = 0.30f * r + 0.59f * g + 0.11f * b;
					r = Mth.lerp(0.7f, r, l) * 0.82f;
					g = Mth.lerp(0.7f, g, l) * 1.00f;
					b = Mth.lerp(0.7f, b, l) * 0.78f;
					/* Contraste renforcé et grain propre à chaque frame. */
					r = (r - 0.5f) * 1.25f + 0.5f;
					g = (g - 0.5f) * 1.25f + 0.5f;
					b = (b - 0.5f) * 1.25f + 0.5f;
					float n = (random.nextFloat() - 0.5f) * 0.16f;
					r += n;
					g += n;
					b += n;
				} else {
					/* Pas encore d'image : du bruit analogique, noir et blanc. */
					float n = random.nextFloat();
					r = g = b = n * 0.7f;
				}

				/* Vignette : les bords du champ sont assombris. */
				float dx = (x - W / 2f) / (W / 2f), dy = (y - H / 2f) / (H / 2f);
				// 1.15 in the centre, falling to 0.05 in the corners (dx²+dy²=2), clamped to [0,
				// 1].
				float vignette = Mth.clamp(1.15f - 0.55f * (dx * dx + dy * dy), 0.0f, 1.0f);

				float k = line * band * vignette;
				int ir = (int) (Mth.clamp(r * k, 0, 1) * 255);
				int ig = (int) (Mth.clamp(g * k, 0, 1) * 255);
				int ib = (int) (Mth.clamp(b * k, 0, 1) * 255);
				image.setPixel(x, y, 0xFF000000 | ir << 16 | ig << 8 | ib);
			}
		}
		texture.upload();
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		int w = this.width;
		int h = this.height;
		g.fill(0, 0, w, h, 0xFF000000);

		/* Après la coupure, le live n'a plus de signal. */
		if (tick >= CUT_TICK) {
			drawCut(g, w, h);
			return;
		}

		// The image is rebuilt and re-uploaded every rendered frame, not every tick, so grain
		// changes at the frame rate.
		updateImage();
		/* Cadrage « couvrant » pour ne jamais montrer les bords de l'image. */
		float s = Math.max(w / (float) W, h / (float) H);
		g.pose().pushMatrix();
		g.pose().translate((w - W * s) / 2.0f, (h - H * s) / 2.0f);
		g.pose().scale(s, s);
		g.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, 0, 0, 0.0f, 0.0f, W, H, W, H);
		g.pose().popMatrix();

		/* Incrustations propres au direct. */
		int m = 10;
		// The live dot blinks every 10 ticks, half a second at 20 ticks per second.
		boolean blink = (tick / 10) % 2 == 0;
		g.fill(m, m, m + 64, m + 14, 0xC0000000);
		if (blink) g.fill(m + 4, m + 4, m + 10, m + 10, 0xFFE02020);
		g.text(font, Component.translatable("rec2.video.list.live_badge").withStyle(ChatFormatting.BOLD), m + 13, m + 3, 0xFFFFFFFF, false);
		g.text(font, Component.translatable("rec2.video.list.live_viewers"), m, m + 18, 0xFFE8F0E8, true);

		String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern(I18n.get("rec2.video.date_stamp")));
		g.text(font, stamp, m, h - m - 9, 0xFFE8F0E8, true);

		// The connecting message is only shown during the first 40 ticks, and only if a camera was
		// chosen.
		if (!gotFrame && !cameraDisabled && DeviceChoice.camera() != null && tick < 40) {
			g.centeredText(font, Component.translatable("rec2.haunt.live.connecting"), w / 2, h / 2 - 4, 0xFFE8F0E8);
		}

		/* Barre rouge en bas de l'image. */
		g.fill(0, h - 3, w, h, 0xFFE3261E);

		/* Juste avant la coupure, le flux se déchire : lignes noires et blanches. */
		if (tick > CUT_TICK - 16) {
			for (int i = 0; i < 6; i++) {
				int y = random.nextInt(h);
				g.fill(0, y, w, y + 2 + random.nextInt(12), random.nextBoolean() ? 0xFF000000 : 0x80FFFFFF);
			}
		}
	}

	private void drawCut(GuiGraphicsExtractor g, int w, int h) {
		/* Quelques ticks de bruit avant le message de coupure. */
		if (tick < CUT_TICK + 5) {
			for (int i = 0; i < 40; i++) {
				int y = random.nextInt(h);
				g.fill(0, y, w, y + 1 + random.nextInt(8), 0xFF000000 | random.nextInt(200) * 0x010101);
			}
			return;
		}
		g.pose().pushMatrix();
		g.pose().translate(w / 2f, h / 2f - 14);
		g.pose().scale(2.5f, 2.5f);
		Component cut = Component.translatable("rec2.haunt.live.cut").withStyle(ChatFormatting.BOLD);
		g.text(font, cut, -font.width(cut) / 2, -4, 0xFFFFFFFF, false);
		g.pose().popMatrix();
		g.centeredText(font, Component.translatable("rec2.haunt.live.cut_line"), w / 2, h / 2 + 10, 0xFF9A9A9A);
	}

	@Override
	public void onClose() {
		/* Échap ou une fermeture explicite : on reprend la main comme à la fin normale du live. */
		finish();
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// Clicks only close the screen 20 ticks after the cut, leaving time to read the message;
		// all clicks are consumed.
		if (event.button() == MOUSE_LEFT && tick >= CUT_TICK + 20) finish();
		return true;
	}

	private void finish() {
		// finish can be reached from tick, onClose and clicks; the flag keeps only the first one
		// effective.
		if (closing) return;
		closing = true;
		/* Retour sur le PC, onglet Ucube ouvert, si le direct y a été lancé. */
		minecraft.gui.setScreen(backToPc ? PcScreen.withUcubeOpen() : null);
	}

	@Override
	public void removed() {
		// Runs on any screen change, so ffmpeg and the texture are freed even when the screen is
		// replaced from elsewhere.
		stopCamera();
		if (texture != null) {
			minecraft.getTextureManager().release(TEXTURE);
			texture = null;
		}
	}
}
