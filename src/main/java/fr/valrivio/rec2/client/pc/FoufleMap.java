/*
 * Keeps a top-down map between the player and the bunker door on the client, shown as a HUD
 * mini-map and as a window on the PC desktop once unlocked. request asks the integrated server, on
 * its own thread, for the door through BunkerPortal.ensure and for the terrain through
 * BunkerMap.sample, then sets data, noSignal and loading back on the client thread through
 * mc.execute. tick asks again when the player has moved far from the sampled spot, and limits its
 * own requests to one per 100 client ticks. drawHud and drawWindow read the same data snapshot and
 * share the terrain, route and portal drawing at 1 or CELL_PX pixels per cell. All state is
 * static, and the disconnect handler resets the per-world part of it.
 */
package fr.valrivio.rec2.client.pc;

import fr.valrivio.rec2.bunker.BunkerMap;
import fr.valrivio.rec2.bunker.BunkerPortal;
import fr.valrivio.rec2.client.assistant.AssistantConfig;
import fr.valrivio.rec2.client.haunt.EyeLock;
import fr.valrivio.rec2.client.video.UcubeVideos;

import java.util.UUID;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * « Foufle Map » : plan vu d'en haut entre le joueur et la porte du
 * bunker. Une fois débloquée, petite carte dans le HUD et fenêtre
 * complète depuis le bureau du PC. La carte est lue localement par
 * {@link BunkerMap}, et la porte par {@link BunkerPortal}.
 */
public final class FoufleMap {

	private static final Logger LOGGER = LoggerFactory.getLogger("rec2");

	/**
	 * Drawn as a 24×24 source on the desktop, and scaled down in the HUD title and the window
	 * title.
	 */
	public static final Identifier ICON_TEXTURE = Identifier.fromNamespaceAndPath("rec2", "textures/gui/pc/foufle_map.png");

	/** Temps écoulé des vidéos à partir duquel la carte se débloque. */
	public static final int UNLOCK_TICKS = 48240;
	/**
	 * Desktop icon position, also used by the mouseClicked hit test and by iconCenter.
	 */
	public static final int ICON_X = 10;
	public static final int ICON_Y = 128;
	private static final int ICON = 24;

	/**
	 * Window layout: the map starts at x+56 and is 172 px wide, so it ends at x+228, inside the 2
	 * px border of a 232 px window. It runs from y+15 to y+139, inside a height of 142.
	 */
	private static final int WIN_W = 232;
	private static final int WIN_H = 142;
	private static final int PANEL_W = 50;
	/** Pixels d'interface par colonne de carte. */
	private static final int CELL_PX = 2;
	/**
	 * Grid size passed to BunkerMap.sample: 86×62 px in the HUD at 1 px per cell, and 172×124 px
	 * in the window.
	 */
	public static final int COLS = 86;
	public static final int ROWS = 62;

	/**
	 * Débloqué sans attendre ni regarder les vidéos : réglé entre autres
	 * par /rec map.
	 */
	public static volatile boolean forceUnlocked;
	private static boolean windowOpen;
	/**
	 * Shows the red "1" badge until the first open, and is set again on every disconnect.
	 */
	private static boolean unread = true;
	/**
	 * Set by a click on the icon and cleared by any click that lands outside both the icon and the
	 * open window.
	 */
	private static boolean iconSelected;

	/**
	 * Written only inside mc.execute callbacks. Each drawing method copies it once into a local,
	 * so one frame never mixes two results.
	 */
	private static volatile BunkerMap.Data data;
	/** Vrai si la carte n'a pas pu être lue (joueur de l'autre monde...). */
	private static volatile boolean noSignal;
	/**
	 * True from request until its reply arrives. tick and assistantHint check it so they do not
	 * queue a second read.
	 */
	private static boolean loading;
	private static int clientTicks;
	/**
	 * Starts at -1000, so the first stale check (clientTicks + 1000 > 100) passes at once.
	 */
	private static int lastRequestTick = -1000;
	/**
	 * Set by /rec map. tick opens the PC only once no screen is shown.
	 */
	private static boolean openPending;

	private FoufleMap() {
	}

	public static void register() {
		// Clears the per-world map state. forceUnlocked, iconSelected and clientTicks keep their
		// values.
		ClientPlayConnectionEvents.DISCONNECT.register((h, mc) -> {
			windowOpen = false;
			data = null;
			noSignal = false;
			loading = false;
			unread = true;
			lastRequestTick = -1000;
		});
		HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("rec2", "foufle_minimap"), FoufleMap::drawHud);
		ClientTickEvents.END_CLIENT_TICK.register(FoufleMap::tick);
		// Adds the client command /rec map, which unlocks the map and then waits for tick to open
		// the window.
		ClientCommandRegistrationCallback.EVENT.register((d, r) -> d.register(ClientCommands.literal("rec")
				.then(ClientCommands.literal("map").executes(c -> {
					forceUnlocked = true;
					openPending = true;
					c.getSource().sendFeedback(Component.translatable("rec2.pc.map.command"));
					return 1;
				}))));
	}

	public static boolean unlocked() {
		if (forceUnlocked) {
			return true;
		}
		// Without the force flag, the video time, the eye start and the absence of an EyeLock
		// screen are all needed. While EyeLock is shown, the HUD and the desktop icon disappear.
		return UcubeVideos.elapsed() >= UNLOCK_TICKS
				&& UcubeVideos.eyeStarted()
				&& !(Minecraft.getInstance().gui.screen() instanceof EyeLock);
	}

	public static boolean isWindowOpen() {
		return windowOpen;
	}

	public static BunkerMap.Data data() {
		return data;
	}

	public static boolean noSignal() {
		return noSignal;
	}

	/** Lit la carte sur le serveur intégré ; le résultat revient sur le thread client. */
	public static void request(Minecraft mc) {
		MinecraftServer server = mc.getSingleplayerServer();
		// A missing local player is handled like multiplayer: no signal and no request.
		if (server == null || mc.player == null) {
			// Multijoueur : pas de serveur intégré à interroger.
			noSignal = true;
			return;
		}
		// loading is set before the task is posted, so callers that check it cannot send a
		// duplicate while the server is busy.
		loading = true;
		noSignal = false;
		// Only the UUID crosses threads; the server thread looks its own ServerPlayer up again.
		UUID id = mc.player.getUUID();
		server.execute(() -> {
			ServerPlayer player = server.getPlayerList().getPlayer(id);
			if (player == null || player.level().dimension() != Level.OVERWORLD) {
				mc.execute(() -> {
					noSignal = true;
					loading = false;
				});
				return;
			}
			try {
				BlockPos from = player.blockPosition();
				// ensure may return null, which leaves d null and shows "no signal".
				BlockPos target = BunkerPortal.ensure(player.level(), from, player.getRandom());
				BunkerMap.Data d = target == null ? null
						: BunkerMap.sample(player.level(), from, target, COLS, ROWS);
				mc.execute(() -> {
					data = d;
					noSignal = d == null;
					loading = false;
				});
			} catch (Exception e) {
				LOGGER.warn("Foufle Map : carte impossible", e);
				mc.execute(() -> {
					noSignal = true;
					loading = false;
				});
			}
		});
	}

	/** Le mini-GPS s'affiche une fois débloqué, sans assistant prêt, dans l'Overworld. */
	public static boolean hudVisible() {
		Minecraft mc = Minecraft.getInstance();
		return mc.player != null
				&& unlocked()
				&& !AssistantConfig.get().isReady()
				&& mc.level != null
				&& mc.level.dimension() == Level.OVERWORLD;
	}

	private static void tick(Minecraft mc) {
		clientTicks++;
		// Opens PcScreen and then the map window, which also marks it read and starts a fresh
		// read.
		if (openPending && mc.player != null && mc.gui.screen() == null) {
			openPending = false;
			mc.gui.setScreen(new PcScreen());
			open(mc);
		}
		// No refresh while a read is running, while the window is open (open already requested
		// one), or while the HUD is hidden.
		if (mc.player == null || loading || windowOpen || !hudVisible()) {
			return;
		}
		// Le mini-GPS suit le joueur : on relit la carte tous les 5 s si on
		// s'est beaucoup déplacé (ou au premier affichage).
		BunkerMap.Data d = data;
		// The map is stale when the player has moved more than max(16, cell×6) blocks from the
		// sampled spot: for a cell() of 2 that is 16 blocks, for 4 it is 24.
		boolean stale = d == null
				|| Math.hypot(mc.player.getX() - d.playerX(), mc.player.getZ() - d.playerZ()) > Math.max(16, d.cell() * 6);
		if (stale && clientTicks - lastRequestTick > 100) {
			lastRequestTick = clientTicks;
			request(mc);
		}
	}

	// HUD mini-GPS : petite fenêtre « Foufle Map » en haut à gauche

	private static final int HUD_X = 6;
	private static final int HUD_Y = 6;

	private static void drawHud(GuiGraphicsExtractor g, DeltaTracker delta) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.gui.hud.isHidden() || !hudVisible()) {
			return;
		}
		Font font = mc.font;
		int w = 92;
		int h = 88;
		int x = HUD_X, y = HUD_Y;
		// A 92×88 box with a 2 px shadow at 25% black. The two overlapping white fills leave each
		// corner pixel empty, which gives rounded corners.
		g.fill(x + 2, y + 2, x + w + 2, y + h + 2, 0x40000000);
		g.fill(x + 1, y, x + w - 1, y + h, 0xFFFFFFFF);
		g.fill(x, y + 1, x + w, y + h - 1, 0xFFFFFFFF);
		g.pose().pushMatrix();
		g.pose().translate(x + 3, y + 2);
		// The 24 px icon scaled by 0.375 becomes 9 px beside the title.
		g.pose().scale(0.375f, 0.375f);
		g.blit(RenderPipelines.GUI_TEXTURED, ICON_TEXTURE, 0, 0, 0, 0, ICON, ICON, ICON, ICON);
		g.pose().popMatrix();
		small(g, font, Component.literal("Foufle Map").withStyle(ChatFormatting.BOLD), x + 14, y + 3, 0xFF303030, 0.75f, false);

		int mx0 = x + 3;
		int my0 = y + 12;
		BunkerMap.Data d = data;
		// A 1 px grey border around the 86×62 map at 1 px per cell. The map ends at y+74 and the
		// text line sits at y+77, inside the 88 px box.
		g.fill(mx0 - 1, my0 - 1, mx0 + COLS + 1, my0 + ROWS + 1, 0xFFB8B8B8);
		if (d == null) {
			g.fill(mx0, my0, mx0 + COLS, my0 + ROWS, 0xFFD8E8C8);
			centered(g, font, I18n.get(noSignal ? "rec2.pc.map.no_network" : "rec2.pc.map.searching"),
					mx0 + COLS / 2, my0 + ROWS / 2 - 3, 0xFF606060, 0.75f);
			return;
		}
		drawTerrain(g, d, mx0, my0, 1);
		drawRoute(g, d, mx0, my0, 1);
		drawPortal(g, d, mx0, my0, 1);
		// Joueur : point bleu cerclé de blanc
		int cx = mx0 + (int) Math.round(Math.clamp(d.col(mc.player.getX()), 1, d.cols() - 2));
		int cy = my0 + (int) Math.round(Math.clamp(d.row(mc.player.getZ()), 1, d.rows() - 2));
		g.fill(cx - 2, cy - 1, cx + 3, cy + 2, 0xFFFFFFFF);
		g.fill(cx - 1, cy - 2, cx + 2, cy + 3, 0xFFFFFFFF);
		g.fill(cx - 1, cy - 1, cx + 2, cy + 2, 0xFF1A73E8);

		// Horizontal distance in blocks from the live player position; height is ignored.
		int left = (int) Math.round(Math.hypot(d.targetX() - mc.player.getX(), d.targetZ() - mc.player.getZ()));
		String line = I18n.get("rec2.pc.map.hud_line", left,
				direction(mc.player.getX(), mc.player.getZ(), d.targetX(), d.targetZ()));
		small(g, font, Component.literal(line), x + 3, my0 + ROWS + 3, 0xFF202020, 0.75f, false);
	}

	// Indice donné à l'assistant

	/** Caps en anglais, dans l'ordre des secteurs de {@link #sector}. */
	private static final String[] DIRECTIONS_EN = {
			"north", "north-east", "east", "south-east",
			"south", "south-west", "west", "north-west"
	};

	/**
	 * Position de la porte par rapport au joueur, en anglais, pour l'indice
	 * donné à l'assistant : distance, cap absolu et côté du regard. Null tant
	 * que la porte n'est pas connue (une requête au serveur est alors lancée).
	 */
	public static String assistantHint(Minecraft mc) {
		if (mc.player == null || !unlocked()) {
			return null;
		}
		// Uses the entrance known to BunkerPortal rather than data, so a hint is still possible
		// while the window is waiting for its map.
		BlockPos door = BunkerPortal.entrance();
		if (door == null) {
			// In multiplayer, request only sets noSignal, so this returns null on every call.
			if (!loading) {
				request(mc);
			}
			return null;
		}
		double px = mc.player.getX(), pz = mc.player.getZ();
		int dist = (int) Math.round(Math.hypot(door.getX() - px, door.getZ() - pz));
		// Hors Overworld : seulement les coordonnées.
		if (mc.level == null || mc.level.dimension() != Level.OVERWORLD) {
			return "The portal (the bunker entrance shown by Foufle Map) is in the Overworld, at x="
					+ door.getX() + " z=" + door.getZ() + ".";
		}
		// Cap absolu et côté du regard : l'assistant guide par la direction
		// plutôt que par les coordonnées.
		return "The portal (the bunker entrance, the one Foufle Map shows): " + dist + " blocks "
				+ "away, heading " + DIRECTIONS_EN[sector(px, pz, door.getX(), door.getZ())]
				+ ", that is " + relative(mc.player.getYRot(), px, pz, door.getX(), door.getZ())
				+ " relative to where they are looking (x=" + door.getX() + " y=" + door.getY()
				+ " z=" + door.getZ() + "). You know where it is: if they ask where to go or "
				+ "where the portal is, guide them with the direction (ahead, to the left...) "
				+ "and the distance rather than with coordinates.";
	}

	/** Côté du regard du joueur où se trouve le point, EN ANGLAIS. */
	public static String relative(float yRot, double px, double pz, double tx, double tz) {
		// Gives the angle in Minecraft yaw terms, where 0 faces +Z and 90 faces -X. Example:
		// facing yRot 0 with the target at +10 X gives toward -90, diff -90, and so "on their
		// left".
		double toward = Math.toDegrees(Math.atan2(-(tx - px), tz - pz));
		double diff = Mth.wrapDegrees(toward - yRot);
		double a = Math.abs(diff);
		String side = diff > 0 ? "right" : "left";
		// Bands of the absolute difference: under 25°, 70°, 115° and 155°, then behind. Positive
		// diffs are on the right.
		return a < 25 ? "straight ahead"
				: a < 70 ? "ahead to the " + side
				: a < 115 ? "on their " + side
				: a < 155 ? "behind to the " + side
				: "behind them";
	}

	// Icône « Foufle Map » sur le bureau du PC

	public static void drawDesktop(GuiGraphicsExtractor g, Font font, int vw, int taskbarY, double mx, double my) {
		// While locked, nothing is drawn, not even an open window.
		if (!unlocked()) {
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
		String name = "Foufle Map";
		// The label is 0.75 scale, centred under the icon at ICON_X+12-w/2 and kept at x ≥ 1.
		int w = Math.round(font.width(name) * 0.75f);
		int tx = Math.max(1, ICON_X + ICON / 2 - w / 2);
		int ty = ICON_Y + ICON + 3;
		if (iconSelected) {
			g.fill(tx - 1, ty - 1, tx + w + 1, ty + 7, 0xFF316AC5);
		}
		small(g, font, Component.literal(name), tx, ty, 0xFFFFFFFF, 0.75f, true);
		// The window is drawn after the icon, so it covers it.
		if (windowOpen) {
			drawWindow(g, font, vw, taskbarY, mx, my);
		}
	}

	/** Rectangle de la fenêtre, partagé avec le clic. */
	private static int[] windowRect(int vw, int taskbarY) {
		// Centred across the width and vertically above the taskbar, with y at least 2. Example:
		// vw 320 and taskbarY 220 give x 44 and y 39.
		int x = Math.max(0, (vw - WIN_W) / 2);
		int y = Math.max(2, (taskbarY - WIN_H) / 2);
		return new int[] {x, y, WIN_W, WIN_H};
	}

	public static boolean mouseClicked(Minecraft mc, double mx, double my, int vw, int taskbarY) {
		if (!unlocked()) {
			return false;
		}
		if (windowOpen) {
			int[] r = windowRect(vw, taskbarY);
			// Any click inside the open window is consumed. Only the 12×12 top-right area closes
			// it, which is a little larger than the 9×9 button drawn there.
			if (mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3]) {
				if (mx >= r[0] + r[2] - 12 && my < r[1] + 12) {
					windowOpen = false;
					click(mc);
				}
				return true;
			}
		}
		// The hit box is 8 px wider than the icon on each side and 10 px taller below it, so it
		// covers the label.
		if (mx >= ICON_X - 8 && mx < ICON_X + ICON + 8 && my >= ICON_Y - 1 && my < ICON_Y + ICON + 10) {
			iconSelected = true;
			open(mc);
			return true;
		}
		// Returns false so the caller can handle the click itself.
		iconSelected = false;
		return false;
	}

	public static void open(Minecraft mc) {
		// The sound plays only when the window goes from closed to open. A click on the icon while
		// it is open just starts a new read.
		if (!windowOpen) {
			click(mc);
		}
		windowOpen = true;
		unread = false;
		// On repart d'une carte vide le temps de la relire.
		data = null;
		request(mc);
	}

	public static void close() {
		// No sound here, and the current data is kept.
		windowOpen = false;
	}

	/** Centre de l'icône du bureau. */
	public static double[] iconCenter() {
		return new double[] {ICON_X + ICON / 2.0, ICON_Y + ICON / 2.0};
	}

	/** Centre de la croix de la fenêtre. */
	public static double[] closeCenter(int vw, int taskbarY) {
		int[] r = windowRect(vw, taskbarY);
		// Centre of the 9×9 button at bx=x+w-12, y+2: x+w-12+4.5 and y+2+4.5.
		return new double[] {r[0] + r[2] - 7.5, r[1] + 6.5};
	}

	private static void drawWindow(GuiGraphicsExtractor g, Font font, int vw, int taskbarY, double mx, double my) {
		int[] r = windowRect(vw, taskbarY);
		int x = r[0], y = r[1], w = r[2], h = r[3];
		g.fill(x + 3, y + 3, x + w + 3, y + h + 3, 0x50000000);
		// Barre de titre en dégradé bleu
		int[] chrome = {
				0xFF3D8BFF, 0xFF2C7DFA, 0xFF1E70F2, 0xFF0F62EA, 0xFF0A5AE6, 0xFF0756E4,
				0xFF0554E2, 0xFF0552DE, 0xFF054FD8, 0xFF054CD2, 0xFF0548CB, 0xFF0444C4, 0xFF0340BC
		};
		// 13 title-bar rows; rows 0 and 1 are inset by 2 and 1 px, which rounds the top corners.
		for (int i = 0; i < chrome.length; i++) {
			int insetL = i == 0 ? 2 : i == 1 ? 1 : 0;
			g.fill(x + insetL, y + i, x + w - insetL, y + i + 1, chrome[i]);
		}
		g.pose().pushMatrix();
		g.pose().translate(x + 3, y + 1);
		g.pose().scale(0.45f, 0.45f);
		g.blit(RenderPipelines.GUI_TEXTURED, ICON_TEXTURE, 0, 0, 0, 0, ICON, ICON, ICON, ICON);
		g.pose().popMatrix();
		small(g, font, Component.literal("Foufle Map").withStyle(ChatFormatting.BOLD), x + 16, y + 3, 0xFFFFFFFF, 0.75f, true);
		// Bouton de fermeture rouge
		int bx = x + w - 12;
		boolean hover = mx >= bx && mx < bx + 9 && my >= y + 2 && my < y + 11;
		g.fill(bx, y + 2, bx + 9, y + 11, 0xFFFFFFFF);
		g.fill(bx + 1, y + 3, bx + 8, y + 10, hover ? 0xFFF26B4E : 0xFFDA3F26);
		// Draws the two diagonals of the white cross, one pixel per step over 4 rows.
		for (int i = 0; i < 4; i++) {
			g.fill(bx + 2 + i, y + 4 + i, bx + 3 + i, y + 5 + i, 0xFFFFFFFF);
			g.fill(bx + 6 - i, y + 4 + i, bx + 7 - i, y + 5 + i, 0xFFFFFFFF);
		}
		// Corps : liseré puis fond
		g.fill(x, y + 13, x + w, y + h, 0xFF0846D2);
		g.fill(x + 2, y + 13, x + w - 2, y + h - 2, 0xFFECE9D8);

		int px = x + 3;
		int py = y + 15;
		int ph = h - 18;
		int mx0 = px + PANEL_W + 3;
		int my0 = py;

		// Panneau Route avec une icône façon pixel art
		BunkerMap.Data d = data;
		drawPanel(g, font, px, py, ph, d);

		// Carte, ou un message tant qu'elle n'est pas lue.
		g.fill(mx0 - 1, my0 - 1, mx0 + COLS * CELL_PX + 1, my0 + ROWS * CELL_PX + 1, 0xFF7A7466);
		if (d == null) {
			g.fill(mx0, my0, mx0 + COLS * CELL_PX, my0 + ROWS * CELL_PX, 0xFFD8E8C8);
			String msg = I18n.get(noSignal ? "rec2.pc.map.no_network_here" : "rec2.pc.map.finding_route");
			int tw = Math.round(font.width(msg) * 0.75f);
			small(g, font, Component.literal(msg), mx0 + COLS * CELL_PX / 2 - tw / 2,
					my0 + ROWS * CELL_PX / 2 - 3, 0xFF505050, 0.75f, false);
			return;
		}
		// Terrain par plages de même couleur (peu d'appels fill), puis le
		// chemin, la porte et le joueur.
		drawTerrain(g, d, mx0, my0, CELL_PX);
		drawRoute(g, d, mx0, my0, CELL_PX);
		drawPortal(g, d, mx0, my0, CELL_PX);
		drawPlayer(g, font, d, mx0, my0);
	}

	private static void drawPanel(GuiGraphicsExtractor g, Font font, int px, int py, int ph, BunkerMap.Data d) {
		g.fill(px, py, px + PANEL_W, py + ph, 0xFFF4EEDC);
		g.fill(px, py, px + PANEL_W, py + 10, 0xFFA8C8F8);
		small(g, font, Component.translatable("rec2.pc.map.route"), px + 3, py + 2, 0xFF101010, 0.75f, false);
		// Icône façon pixel art : un marcheur (tête, cheveux, torse, bras,
		// jambes, chaussures).
		int wx = px + PANEL_W / 2 - 4, wy = py + 16;
		int shirt = 0xFF2FB5B0, shoes = 0xFF505050;
		g.fill(wx + 2, wy, wx + 6, wy + 4, 0xFFB07850);
		g.fill(wx + 2, wy, wx + 6, wy + 1, 0xFF4A2E1A);
		g.fill(wx + 1, wy + 4, wx + 7, wy + 10, shirt);
		g.fill(wx, wy + 5, wx + 1, wy + 9, 0xFFB07850); // bras
		g.fill(wx + 7, wy + 5, wx + 8, wy + 8, 0xFFB07850);
		g.fill(wx + 1, wy + 10, wx + 4, wy + 15, 0xFF3A3AA8);
		g.fill(wx + 4, wy + 10, wx + 7, wy + 13, 0xFF3A3AA8);
		g.fill(wx + 6, wy + 13, wx + 8, wy + 15, 0xFF3A3AA8);
		g.fill(wx, wy + 15, wx + 4, wy + 16, shoes); // chaussures
		g.fill(wx + 6, wy + 15, wx + 9, wy + 16, shoes);
		if (d == null) {
			return;
		}
		int ty = wy + 22;
		String dist = I18n.get("rec2.pc.map.blocks", d.routeBlocks());
		centered(g, font, dist, px + PANEL_W / 2, ty, 0xFF101010, 0.75f);
		// Walking minutes, never under 1. Example: 600 blocks gives 600/4.3/60 ≈ 2.33, so 2; 100
		// blocks gives 0.39, which rounds to 0 and is raised to 1.
		int minutes = Math.max(1, Math.round(d.routeBlocks() / 4.3f / 60));
		centered(g, font, I18n.get("rec2.pc.map.walk_time", minutes), px + PANEL_W / 2, ty + 9, 0xFF606060, 0.5f);
		g.fill(px + 4, ty + 16, px + PANEL_W - 4, ty + 17, 0xFFB8B0A0);
		centered(g, font, direction(d), px + PANEL_W / 2, ty + 21, 0xFF101010, 0.75f);
	}

	/** Direction de la porte depuis le joueur, traduite. */
	public static String direction(BunkerMap.Data d) {
		// Uses the player position from the time of sampling, not the live one.
		return direction(d.playerX(), d.playerZ(), d.targetX(), d.targetZ());
	}

	public static String direction(double fromX, double fromZ, double toX, double toZ) {
		return I18n.get(DIRECTION_KEYS[sector(fromX, fromZ, toX, toZ)]);
	}

	private static final String[] DIRECTION_KEYS = {
			"rec2.pc.map.dir.n", "rec2.pc.map.dir.ne", "rec2.pc.map.dir.e",
			"rec2.pc.map.dir.se", "rec2.pc.map.dir.s", "rec2.pc.map.dir.sw",
			"rec2.pc.map.dir.w", "rec2.pc.map.dir.nw"
	};

	/** Indice 0-7 (N, NE, E... Minecraft : -Z = nord) depuis le joueur. */
	private static int sector(double fromX, double fromZ, double toX, double toZ) {
		double dx = toX - fromX, dz = toZ - fromZ;
		// atan2(dx, -dz) puts 0° at north (-Z), clockwise. Example: dx 10, dz -10 gives 45°,
		// sector 1 (NE). dx -10, dz 0 gives -90°, -2, which floorMod turns into 6 (W).
		double angle = Math.toDegrees(Math.atan2(dx, -dz)); // 0 = nord, horaire
		return Math.floorMod(Math.round(angle / 45.0), 8);
	}

	/** Couleur d'un code terrain, avec un grain (alternance stable). */
	private static int color(byte t, int c, int r) {
		// The grain depends only on the cell coordinates, so the pattern stays the same from frame
		// to frame. Codes not listed get the default green.
		boolean alt = ((c * 73856093) ^ (r * 19349663)) % 5 == 0;
		return switch (t) {
			case BunkerMap.FOREST -> alt ? 0xFF2A6E2C : 0xFF3F9A3A;
			case BunkerMap.WATER -> alt ? 0xFF3A7CE0 : 0xFF2F6FD8;
			case BunkerMap.RIVER -> alt ? 0xFF4C9AF5 : 0xFF3D8BFF;
			case BunkerMap.SAND -> alt ? 0xFFF0E09A : 0xFFE8D58A;
			case BunkerMap.SNOW -> alt ? 0xFFDCE6EE : 0xFFF2F6FA;
			case BunkerMap.ROCK -> alt ? 0xFFA8A8A8 : 0xFF8E8E8E;
			case BunkerMap.SWAMP -> alt ? 0xFF56794A : 0xFF4A6B3A;
			case BunkerMap.BADLANDS -> alt ? 0xFFD98C4E : 0xFFC8743A;
			default -> alt ? 0xFF8CD35A : 0xFF6DBE45;
		};
	}

	/**
	 * Each row is drawn as runs of equal colour: a row coloured A A B takes two fill calls instead
	 * of three. The terrain is indexed r*cols+c.
	 */
	private static void drawTerrain(GuiGraphicsExtractor g, BunkerMap.Data d, int x0, int y0, int px) {
		byte[] t = d.terrain();
		for (int r = 0; r < d.rows(); r++) {
			int c = 0;
			while (c < d.cols()) {
				int color = color(t[r * d.cols() + c], c, r);
				int end = c + 1;
				while (end < d.cols() && color(t[r * d.cols() + end], end, r) == color) {
					end++;
				}
				g.fill(x0 + c * px, y0 + r * px, x0 + end * px, y0 + (r + 1) * px, color);
				c = end;
			}
		}
	}

	/**
	 * Route entries are cell indices: i%cols is the column and i/cols the row.
	 */
	private static void drawRoute(GuiGraphicsExtractor g, BunkerMap.Data d, int x0, int y0, int px) {
		int[] route = d.route();
		int maxX = x0 + d.cols() * px;
		int maxY = y0 + d.rows() * px;
		// Halo sombre plus large puis trait bleu plein.
		for (int pass = 0; pass < 2; pass++) {
			for (int i : route) {
				int cx = x0 + i % d.cols() * px;
				int cy = y0 + i / d.cols() * px;
				if (pass == 0) {
					g.fill(Math.max(x0, cx - 1), Math.max(y0, cy - 1), Math.min(maxX, cx + px + 1), Math.min(maxY, cy + px + 1), 0xFF0B2C8A);
				} else {
					g.fill(cx, cy, cx + px, cy + px, 0xFF2F6BFF);
				}
			}
		}
	}

	/** Porte : une épingle rouge sur le HUD, un portail encadré sur la grande carte. */
	private static void drawPortal(GuiGraphicsExtractor g, BunkerMap.Data d, int x0, int y0, int px) {
		// col and row are scaled by px and rounded, so the same code places the pin at 1 px per
		// cell and the frame at CELL_PX.
		int cx = x0 + (int) Math.round(d.col(d.targetX()) * px);
		int cy = y0 + (int) Math.round(d.row(d.targetZ()) * px);
		// px below 2 means the HUD scale, which gets the pin; the window gets the 9×9 framed
		// portal.
		if (px < 2) {
			// HUD : une petite épingle 5×4
			g.fill(cx - 2, cy - 5, cx + 3, cy - 1, 0xFFD92626);
			g.fill(cx - 1, cy - 4, cx + 2, cy - 2, 0xFFFFFFFF);
			g.fill(cx - 1, cy - 1, cx + 2, cy, 0xFFD92626);
			g.fill(cx, cy, cx + 1, cy + 1, 0xFF8E1414);
			return;
		}
		g.fill(cx - 4, cy - 4, cx + 5, cy + 5, 0xFF1A1A1A);
		g.fill(cx - 3, cy - 3, cx + 4, cy + 4, 0xFF6E6E6E);
		g.fill(cx - 1, cy - 2, cx + 2, cy + 4, 0xFF6A2FB5); // intérieur violet
		g.fill(cx - 1, cy - 2, cx + 2, cy - 1, 0xFF9A5FE5); // reflet
	}

	/** Joueur : flèche blanche cerclée de noir, avec son étiquette. */
	private static void drawPlayer(GuiGraphicsExtractor g, Font font, BunkerMap.Data d, int x0, int y0) {
		Minecraft mc = Minecraft.getInstance();
		// Uses the live position when a player exists; otherwise it falls back to the sampled one.
		double wx = mc.player != null ? mc.player.getX() : d.playerX();
		double wz = mc.player != null ? mc.player.getZ() : d.playerZ();
		// Clamped to cells 2 to cols-2, so the arrow and its label start inside the map.
		int cx = x0 + (int) Math.round(Math.clamp(d.col(wx), 2, d.cols() - 2) * CELL_PX);
		int cy = y0 + (int) Math.round(Math.clamp(d.row(wz), 2, d.rows() - 2) * CELL_PX);
		// Six black rows widening by one pixel every two rows, then four white rows inside them,
		// form the arrow.
		for (int r = 0; r < 6; r++) {
			g.fill(cx - r / 2 - 1, cy - 3 + r, cx + r / 2 + 2, cy - 2 + r, 0xFF000000);
		}
		for (int r = 1; r < 5; r++) {
			g.fill(cx - r / 2, cy - 3 + r, cx + r / 2 + 1, cy - 2 + r, 0xFFFFFFFF);
		}
		int bx = cx + 4, by = cy - 2;
		String you = I18n.get("rec2.pc.map.you");
		int tw = Math.round(font.width(you) * 0.5f);
		g.fill(bx, by, bx + tw + 4, by + 7, 0xFF000000);
		g.fill(bx + 1, by + 1, bx + tw + 3, by + 6, 0xFFFFFFFF);
		small(g, font, Component.literal(you), bx + 2, by + 1, 0xFF000000, 0.5f, false);
	}

	private static void click(Minecraft mc) {
		// forUI takes pitch before volume: pitch 1.2, volume 0.5.
		mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.2f, 0.5f));
	}

	private static void centered(GuiGraphicsExtractor g, Font font, String text, int cx, int y, int color, float scale) {
		// The width is measured at the given scale so the scaled text is centred on cx.
		int w = Math.round(font.width(text) * scale);
		small(g, font, Component.literal(text), cx - w / 2, y, color, scale, false);
	}

	private static void small(GuiGraphicsExtractor g, Font font, Component c, int x, int y, int color, float scale, boolean shadow) {
		g.pose().pushMatrix();
		// Translating before scaling keeps x and y in unscaled screen pixels; only the glyphs
		// shrink.
		g.pose().translate(x, y);
		g.pose().scale(scale, scale);
		g.text(font, c, 0, 0, color, shadow);
		g.pose().popMatrix();
	}
}
