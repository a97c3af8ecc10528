package fr.valrivio.rec2.client.haunt;

import fr.valrivio.rec2.client.devices.WebcamRecorder;
import fr.valrivio.rec2.client.video.UcubeVideos;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * M-Mail, l'application de messagerie du bureau : son icône (une fois le mail arrivé), le ballon
 * du message non lu au-dessus de la barre des tâches, et la fenêtre du message avec sa pièce
 * jointe, le clip de la webcam enregistré à la construction de l'ordinateur.
 */
public final class MMail {

	private static final Logger LOGGER = LoggerFactory.getLogger("rec2");

	private static final Identifier ICON_TEXTURE = Identifier.fromNamespaceAndPath("rec2", "textures/gui/pc/mmail.png");
	/** Le clip que WebcamRecorder a filmé à la construction de l'autel. */
	private static final String CLIP = "premier_screamer";

	private static final int ICON_X = 10;
	private static final int ICON_Y = 88;
	private static final int ICON = 24;

	private static final int WIN_W = 220;
	private static final int WIN_H = 130;
	private static final int BALLOON_W = 150;
	private static final int BALLOON_H = 34;
	/** Lignes du corps du message (rec2.pc.mail.body.1 ... .N). */
	private static final int BODY_LINES = 5;

	private static boolean unread;
	private static boolean windowOpen;
	private static boolean iconSelected;

	private MMail() {
	}

	public static void register() {
		// The open window and the balloon belong to one session; the mail itself is saved with
		// the world by UcubeVideos.
		ClientPlayConnectionEvents.DISCONNECT.register((h, mc) -> {
			unread = false;
			windowOpen = false;
			iconSelected = false;
		});
	}

	/** Un nouveau mail non lu, avec son ballon ; joint le clip de la webcam s'il existe. */
	public static void arrive(Minecraft mc) {
		unread = true;
		Path clip = WebcamRecorder.file(CLIP);
		UcubeVideos.setMailFile(Files.exists(clip) ? clip.toString() : "");
		mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_CHIME.value(), 1.4f, 0.6f));
	}

	/** Centre de l'icône du bureau. */
	public static double[] mailIconCenter() {
		return new double[] {ICON_X + ICON / 2.0, ICON_Y + ICON / 2.0};
	}

	/** Centre du ballon du message non lu, au-dessus du bouton Démarrer (la droite est à Ucube). */
	public static double[] messageCenter(int vw, int taskbarY) {
		int[] r = balloonRect(vw, taskbarY);
		return new double[] {r[0] + r[2] / 2.0, r[1] + r[3] / 2.0};
	}

	private static int[] balloonRect(int vw, int taskbarY) {
		return new int[] {4, taskbarY - BALLOON_H - 4, BALLOON_W, BALLOON_H};
	}

	private static int[] windowRect(int vw, int taskbarY) {
		int x = Math.max(0, (vw - WIN_W) / 2);
		int y = Math.max(2, (taskbarY - WIN_H) / 2);
		return new int[] {x, y, WIN_W, WIN_H};
	}

	/** Ligne de la pièce jointe dans la fenêtre : [x, y, largeur, hauteur]. */
	private static int[] attachmentRect(int vw, int taskbarY) {
		int[] r = windowRect(vw, taskbarY);
		return new int[] {r[0] + 8, r[1] + r[3] - 18, r[2] - 16, 12};
	}

	public static void drawDesktop(GuiGraphicsExtractor g, Font font, int vw, int taskbarY, double mx, double my) {
		if (!UcubeVideos.mailArrived()) {
			return;
		}
		if (iconSelected) {
			g.fill(ICON_X - 1, ICON_Y - 1, ICON_X + ICON + 1, ICON_Y + ICON + 1, 0x553A6FD8);
		}
		g.blit(RenderPipelines.GUI_TEXTURED, ICON_TEXTURE, ICON_X, ICON_Y, 0, 0, ICON, ICON, ICON, ICON);
		if (unread) {
			g.fill(ICON_X + ICON - 6, ICON_Y - 2, ICON_X + ICON + 2, ICON_Y + 6, 0xFFE3261E);
			small(g, font, Component.literal("1"), ICON_X + ICON - 3, ICON_Y - 1, 0xFFFFFFFF, 0.75f, false);
		}
		String name = I18n.get("rec2.pc.mail.app");
		int w = Math.round(font.width(name) * 0.75f);
		small(g, font, Component.literal(name), Math.max(1, ICON_X + ICON / 2 - w / 2), ICON_Y + ICON + 3, 0xFFFFFFFF, 0.75f, true);
		if (unread && !windowOpen) {
			drawBalloon(g, font, vw, taskbarY);
		}
		if (windowOpen) {
			drawWindow(g, font, vw, taskbarY, mx, my);
		}
	}

	private static void drawBalloon(GuiGraphicsExtractor g, Font font, int vw, int taskbarY) {
		int[] r = balloonRect(vw, taskbarY);
		int x = r[0], y = r[1];
		g.fill(x, y, x + r[2], y + r[3], 0xFF000000);
		g.fill(x + 1, y + 1, x + r[2] - 1, y + r[3] - 1, 0xFFFFFFE1);
		// La pointe du ballon, vers le bouton Démarrer.
		g.fill(x + 14, y + r[3], x + 20, y + r[3] + 3, 0xFFFFFFE1);
		small(g, font, Component.translatable("rec2.pc.mail.balloon.title").withStyle(ChatFormatting.BOLD), x + 5, y + 4, 0xFF000000, 0.75f, false);
		small(g, font, Component.translatable("rec2.pc.mail.balloon.body"), x + 5, y + 14, 0xFF303030, 0.75f, false);
		small(g, font, Component.translatable("rec2.pc.mail.balloon.open"), x + 5, y + 24, 0xFF0645AD, 0.75f, false);
	}

	private static void drawWindow(GuiGraphicsExtractor g, Font font, int vw, int taskbarY, double mx, double my) {
		int[] r = windowRect(vw, taskbarY);
		int x = r[0], y = r[1], w = r[2], h = r[3];
		g.fill(x + 3, y + 3, x + w + 3, y + h + 3, 0x50000000);
		g.fill(x, y, x + w, y + 13, 0xFF0A5AE6);
		small(g, font, Component.translatable("rec2.pc.mail.app").withStyle(ChatFormatting.BOLD), x + 5, y + 3, 0xFFFFFFFF, 0.75f, true);
		int bx = x + w - 12;
		boolean hover = mx >= bx && mx < bx + 9 && my >= y + 2 && my < y + 11;
		g.fill(bx, y + 2, bx + 9, y + 11, 0xFFFFFFFF);
		g.fill(bx + 1, y + 3, bx + 8, y + 10, hover ? 0xFFF26B4E : 0xFFDA3F26);
		g.fill(x, y + 13, x + w, y + h, 0xFF0846D2);
		g.fill(x + 2, y + 13, x + w - 2, y + h - 2, 0xFFFFFFFF);

		int ty = y + 17;
		small(g, font, Component.translatable("rec2.pc.mail.from"), x + 8, ty, 0xFF505050, 0.75f, false);
		small(g, font, Component.translatable("rec2.pc.mail.subject").withStyle(ChatFormatting.BOLD), x + 8, ty + 9, 0xFF000000, 0.75f, false);
		g.fill(x + 6, ty + 19, x + w - 6, ty + 20, 0xFFD0D0D0);
		for (int i = 1; i <= BODY_LINES; i++) {
			small(g, font, Component.translatable("rec2.pc.mail.body." + i), x + 8, ty + 16 + i * 9, 0xFF202020, 0.75f, false);
		}
		int[] a = attachmentRect(vw, taskbarY);
		String file = UcubeVideos.mailFile();
		if (file.isEmpty()) {
			small(g, font, Component.translatable("rec2.pc.mail.no_attachment"), a[0], a[1] + 2, 0xFF808080, 0.75f, false);
		} else {
			boolean over = mx >= a[0] && mx < a[0] + a[2] && my >= a[1] && my < a[1] + a[3];
			g.fill(a[0], a[1], a[0] + a[2], a[1] + a[3], over ? 0xFFDCE8FA : 0xFFEFF3FA);
			small(g, font, Component.translatable("rec2.pc.mail.attachment", Path.of(file).getFileName().toString()),
					a[0] + 3, a[1] + 2, 0xFF0645AD, 0.75f, false);
		}
	}

	/** Vrai si le clic appartient à la messagerie (fenêtre, ballon ou icône). */
	public static boolean mouseClicked(Minecraft mc, double mx, double my, int vw, int taskbarY) {
		if (!UcubeVideos.mailArrived()) {
			return false;
		}
		if (windowOpen) {
			int[] r = windowRect(vw, taskbarY);
			if (mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3]) {
				if (mx >= r[0] + r[2] - 12 && my < r[1] + 12) {
					windowOpen = false;
					click(mc);
				} else {
					int[] a = attachmentRect(vw, taskbarY);
					if (mx >= a[0] && mx < a[0] + a[2] && my >= a[1] && my < a[1] + a[3]) {
						openAttachment(UcubeVideos.mailFile());
					}
				}
				return true;
			}
		}
		if (unread && !windowOpen) {
			int[] b = balloonRect(vw, taskbarY);
			if (mx >= b[0] && mx < b[0] + b[2] && my >= b[1] && my < b[1] + b[3]) {
				open(mc);
				return true;
			}
		}
		if (mx >= ICON_X - 8 && mx < ICON_X + ICON + 8 && my >= ICON_Y - 1 && my < ICON_Y + ICON + 10) {
			iconSelected = true;
			open(mc);
			return true;
		}
		iconSelected = false;
		return false;
	}

	public static void open(Minecraft mc) {
		if (!windowOpen) {
			click(mc);
		}
		windowOpen = true;
		unread = false;
	}

	/** Le clip s'ouvre dans le lecteur vidéo du système (Windows) ; ailleurs, rien ne s'ouvre. */
	private static void openAttachment(String file) {
		if (file.isEmpty()) {
			return;
		}
		try {
			new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", file).start();
		} catch (Exception e) {
			LOGGER.warn("Could not open {}", file, e);
		}
	}

	private static void click(Minecraft mc) {
		mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.2f, 0.5f));
	}

	private static void small(GuiGraphicsExtractor g, Font font, Component c, int x, int y, int color, float scale, boolean shadow) {
		g.pose().pushMatrix();
		g.pose().translate(x, y);
		g.pose().scale(scale, scale);
		g.text(font, c, 0, 0, color, shadow);
		g.pose().popMatrix();
	}
}
