package fr.valrivio.rec2.client.pc;

import fr.valrivio.rec2.client.video.UcubeUi;
import fr.valrivio.rec2.client.video.UcubeVideos;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;

/**
 * Fake pop-ups that show on the computer at random moments. Some block clicks until a button
 * is pressed, others go away by themselves after a while. Some are shown as a real
 * {@linkplain #external() operating-system window} instead of being drawn. Nothing here
 * touches the real user's files: "copying" is a fake progress bar, and the "saved screenshot"
 * is just the pop-up text.
 */
public final class PcEvents {
	private PcEvents() {
	}

	public enum Kind {
		START_MENU, DATA, DISK_COPY, CURSOR, WEBCAM, SCREENSHOT
	}

	private static final long FIRST_MIN_MS = 10_000, FIRST_MAX_MS = 25_000;
	private static final long GAP_MIN_MS = 35_000, GAP_MAX_MS = 80_000;

	/** How long the short pop-ups stay on screen, and how long the fake copy lasts. */
	private static final long START_MENU_MS = 4_200;
	private static final long CURSOR_MS = 3_400;
	private static final long WEBCAM_MS = 7_000, COPY_MS = 7_000;

	private static final RandomSource RANDOM = RandomSource.create();

	private static Kind kind;
	/** When the pop-up (or its current stage) started. */
	private static long startedAt;
	/** Dialog step of the data pop-up: 0 = the question, 1 = "too late". */
	private static int stage;
	/** A triggered pop-up waits here until the desktop shows. */
	private static Kind queued;
	private static Kind last;
	private static long nextAt;
	/** When the desktop became visible, -1 while it is hidden. */
	private static long desktopSince = -1;
	private static int fileNumber;
	/** Current pop-up is a real operating-system window, not a drawn one. */
	private static boolean external;

	/** Buttons of the pop-up on screen, in screen pixels: {label, {x, y, w, h}}. */
	private static final List<Object[]> buttons = new ArrayList<>();

	/** Shows a pop-up now if the desktop is visible, otherwise queues it. */
	public static void trigger(Kind k) {
		// desktopSince is -1 while the desktop is hidden, so any value of 0 or more means it is on
		// screen now.
		if (desktopSince >= 0) {
			start(k);
		} else {
			// Only one slot: a second trigger while hidden replaces the first.
			queued = k;
		}
	}

	public static Kind current() {
		return kind;
	}

	public static int stage() {
		return stage;
	}

	/** The current pop-up is a real operating-system window, not drawn in the browser. */
	public static boolean external() {
		return external;
	}

	/** Automatic pop-ups only fire once the video's elapsed time reaches 4800. */
	public static boolean automatic() {
		// Compared against the video's elapsed value; queued pop-ups bypass this check.
		return UcubeVideos.elapsed() >= UcubeVideos.FIRST_VIDEO_MIN_TICKS;
	}

	private static void start(Kind k) {
		kind = k;
		last = k;
		stage = 0;
		startedAt = Util.getMillis();
		// A three-digit number, 100 to 999, picked once per pop-up so the screenshot file name
		// stays the same across frames.
		fileNumber = 100 + RANDOM.nextInt(900);
		buttons.clear();
		// Decided before any sound: when the real window opens, the drawn version and its sounds
		// are skipped entirely.
		external = RealPopups.show(k);
		if (external) {
			// A real window: no sound is played here.
			return;
		}
		switch (k) {
			case START_MENU -> play(SoundEvents.UI_BUTTON_CLICK.value(), 0.8f, 0.5f);
			case DATA -> {
				play(SoundEvents.NOTE_BLOCK_BASS.value(), 0.5f, 0.9f);
				play(SoundEvents.NOTE_BLOCK_BASS.value(), 0.53f, 0.6f);
			}
			case DISK_COPY, SCREENSHOT -> play(SoundEvents.NOTE_BLOCK_CHIME.value(), 0.8f, 0.5f);
			case WEBCAM -> play(SoundEvents.NOTE_BLOCK_BELL.value(), 0.7f, 0.4f);
			default -> {
			}
		}
	}

	private static void end() {
		kind = null;
		external = false;
		buttons.clear();
	}

	/** Called every frame by the computer screen. */
	static void tick(boolean desktopVisible) {
		long now = Util.getMillis();
		if (!desktopVisible) {
			desktopSince = -1;
			return;
		}
		// Only on the first visible frame after being hidden: reopening the desktop restarts the
		// first delay at 10 to 25 s instead of using the long gap.
		if (desktopSince < 0) {
			desktopSince = now;
			// Example: nextInt(15000) gives 0..14999, so the first pop-up fires 10 000 to 24 999
			// ms after the desktop shows.
			nextAt = now + FIRST_MIN_MS + RANDOM.nextInt((int) (FIRST_MAX_MS - FIRST_MIN_MS));
		}

		// While a real window is up, the drawn pop-up logic and the scheduler are both skipped;
		// only the window closing moves things on.
		if (kind != null && external) {
			// The pop-up ends once the real window is gone.
			if (!RealPopups.running()) {
				end();
				// Same 35 to 80 s gap as the other ways a pop-up ends; nextInt(45000) gives
				// 0..44999.
				nextAt = now + GAP_MIN_MS + RANDOM.nextInt((int) (GAP_MAX_MS - GAP_MIN_MS));
			}
			return;
		}
		if (kind != null) {
			long t = now - startedAt;
			// DATA, DISK_COPY and SCREENSHOT have no timeout here: they last until a button is
			// clicked, and the copy dialog only shows its OK button after COPY_MS.
			if ((kind == Kind.START_MENU && t > START_MENU_MS)
					|| (kind == Kind.CURSOR && t > CURSOR_MS)
					|| (kind == Kind.WEBCAM && t > WEBCAM_MS)) {
				end();
				nextAt = now + GAP_MIN_MS + RANDOM.nextInt((int) (GAP_MAX_MS - GAP_MIN_MS));
			}
			return;
		}
		// A queued pop-up fires a moment after the desktop is clean again, whether or not
		// automatic pop-ups are enabled this elapsed time.
		if (queued != null && now - desktopSince > 600) {
			Kind k = queued;
			queued = null;
			start(k);
			return;
		}
		if (!automatic() || now < nextAt) {
			return;
		}
		Kind k;
		// Rerolls until the kind differs from the last shown one, so the same pop-up never fires
		// twice in a row; this needs at least two kinds in Kind or it would loop forever.
		do {
			k = Kind.values()[RANDOM.nextInt(Kind.values().length)];
		} while (k == last);
		start(k);
		// Long.MAX_VALUE parks the schedule; every path that ends a pop-up (timeout, click,
		// external window closing) sets a fresh nextAt, so nothing else can fire while one is up.
		nextAt = Long.MAX_VALUE; // no more pop-ups until this one is dismissed
	}

	/** Called when the computer screen is closed: gives up on the short pop-ups. */
	static void closed() {
		desktopSince = -1;
		// Blocking dialogs and external windows survive closing the screen and are still up when
		// it reopens; only the self-timed ones are dropped.
		if (!external && (kind == Kind.START_MENU || kind == Kind.CURSOR || kind == Kind.WEBCAM)) {
			end();
		}
	}

	/** Whether a blocking dialog is drawn on screen. */
	static boolean modal() {
		return !external && (kind == Kind.DATA || kind == Kind.DISK_COPY || kind == Kind.SCREENSHOT);
	}

	/** Left click while a pop-up is up: activates its button. Returns whether the click is consumed. */
	static boolean mouseClicked(double mx, double my) {
		if (kind == null || external) {
			// An external window is a real, separate window: owns its own clicks.
			return false;
		}
		String hit = buttonAt(mx, my);
		switch (kind) {
			case START_MENU -> {
				// Any click closes the Start menu and goes through.
				end();
				// The click is not consumed, so it also reaches whatever lies under the Start
				// menu.
				nextAt = Util.getMillis() + GAP_MIN_MS + RANDOM.nextInt((int) (GAP_MAX_MS - GAP_MIN_MS));
				return false;
			}
			case DATA -> {
				// The data dialog is modal: the click is consumed even outside its buttons.
				if (hit != null) {
					play(SoundEvents.UI_BUTTON_CLICK.value(), 1.2f, 0.5f);
					if (stage == 0) {
						// Moves to the "too late" step; startedAt restarts for that step.
						stage = 1;
						startedAt = Util.getMillis();
						play(SoundEvents.NOTE_BLOCK_BASS.value(), 0.5f, 0.9f);
					} else {
						finishPopup();
					}
				}
				return true;
			}
			case DISK_COPY, SCREENSHOT -> {
				if (hit != null) {
					play(SoundEvents.UI_BUTTON_CLICK.value(), 1.2f, 0.5f);
					finishPopup();
				}
				return true;
			}
			default -> {
				return false;
			}
		}
	}

	private static void finishPopup() {
		end();
		nextAt = Util.getMillis() + GAP_MIN_MS + RANDOM.nextInt((int) (GAP_MAX_MS - GAP_MIN_MS));
	}

	private static String buttonAt(double mx, double my) {
		for (Object[] b : buttons) {
			int[] r = (int[]) b[1];
			// Rectangles are half-open: a point on the right or bottom edge is outside.
			if (mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3]) {
				return (String) b[0];
			}
		}
		return null;
	}

	/** Centre of a pop-up button by its id or shown text, in screen pixels. */
	static double[] buttonCenter(String label) {
		for (Object[] b : buttons) {
			// A null label matches the first button; otherwise the id or its translated text both
			// match.
			if (label == null || label.equals(b[0]) || label.equals(buttonText((String) b[0]))) {
				int[] r = (int[]) b[1];
				return new double[] {r[0] + r[2] / 2.0, r[1] + r[3] / 2.0};
			}
		}
		return null;
	}

	// ---------------------------------------------------------------------------------
	// Render.
	// ---------------------------------------------------------------------------------

	static void draw(GuiGraphicsExtractor g, Font font, int vw, int taskbarY,
			double mx, double my) {
		if (kind == null || external) {
			return; // an external pop-up is a real window, drawn by the operating system
		}
		long t = Util.getMillis() - startedAt;
		// The hit list is rebuilt every frame from what is drawn, so clicks only see buttons drawn
		// on the last frame.
		buttons.clear();
		String user = PcIdentity.userName();

		switch (kind) {
			case START_MENU -> drawStartMenu(g, font, taskbarY, user, t);
			case DATA -> {
				if (stage == 0) {
					dialog(g, font, vw, taskbarY, mx, my, I18n.get("rec2.pc.event.system_error"),
							Icon.ERROR, new String[] {
							I18n.get("rec2.pc.event.data_question1"),
							I18n.get("rec2.pc.event.data_question2")}, "Oui", "Non");
				} else {
					dialog(g, font, vw, taskbarY, mx, my, I18n.get("rec2.pc.event.system_error"),
							Icon.ERROR, new String[] {
							I18n.get("rec2.pc.event.too_late1"),
							I18n.get("rec2.pc.event.too_late2")}, "OK");
				}
			}
			case DISK_COPY -> drawCopy(g, font, vw, taskbarY, mx, my, user, t);
			case CURSOR -> drawGhostCursor(g, vw, taskbarY, t);
			case WEBCAM -> drawWebcamBalloon(g, font, vw, taskbarY, t);
			case SCREENSHOT -> dialog(g, font, vw, taskbarY, mx, my, I18n.get("rec2.pc.event.screenshot"),
					Icon.INFO, new String[] {
					I18n.get("rec2.pc.event.screenshot_saved"),
					"C:\\Users\\" + user + "\\" + I18n.get("rec2.pc.folder.pictures") + "\\",
					I18n.get("rec2.pc.event.screenshot_file", fileNumber)}, "OK");
		}
	}

	private enum Icon {ERROR, INFO, COPY}

	/** Translation keys of the button labels; the button ids stay in French. */
	private static final Map<String, String> BUTTON_KEYS = Map.of(
			"Oui", "rec2.pc.event.yes", "Non", "rec2.pc.event.no", "OK", "rec2.pc.event.ok");

	private static String buttonText(String id) {
		String key = BUTTON_KEYS.get(id);
		return key == null ? id : I18n.get(key);
	}

	/**
	 * A Windows XP style dialog: title bar, icon, text lines and centred buttons, with a drop
	 * shadow. Returns {x, y, w, h} of the window.
	 */
	private static int[] dialog(GuiGraphicsExtractor g, Font font, int vw, int taskbarY,
			double mx, double my, String title, Icon icon, String[] lines, String... labels) {
		int w = 150;
		for (String l : lines) {
			// Width grows to fit the widest line plus 40 px for the icon and margins, never under
			// 150.
			w = Math.max(w, small(font, l) + 40);
		}
		// 34 px for title bar, padding and margins, 8 px per text line, and 16 more for the button
		// row when there are buttons.
		int h = 34 + lines.length * 8 + (labels.length > 0 ? 16 : 0);
		// Centred horizontally then moved 10 px right; vertically kept at least 4 px below the
		// top.
		int x = (vw - w) / 2 + 10, y = Math.max(4, (taskbarY - h) / 2 - 6);

		g.fill(x + 3, y + 3, x + w + 3, y + h + 3, 0x50000000); // drop shadow

		// Title bar with a gradient and the close button.
		int[] rows = {0xFF3D8BFF, 0xFF2C7DFA, 0xFF1E70F2, 0xFF0F62EA, 0xFF0A5AE6, 0xFF0756E4,
				0xFF0554E2, 0xFF0552DE, 0xFF054FD8, 0xFF054CD2, 0xFF0548CB, 0xFF0444C4};
		for (int r = 0; r < rows.length; r++) {
			// The two top rows are inset by 2 and 1 px to round the title bar corners.
			int inset = r == 0 ? 2 : r == 1 ? 1 : 0;
			g.fill(x + inset, y + r, x + w - inset, y + r + 1, rows[r]);
		}
		smallText(g, font, Component.literal(title).withStyle(ChatFormatting.BOLD), x + 5, y + 3,
				0xFFFFFFFF, true);
		int bx = x + w - 12;
		g.fill(bx, y + 2, bx + 9, y + 10, 0xFFFFFFFF);
		g.fill(bx + 1, y + 3, bx + 8, y + 9, 0xFFDA3F26);
		for (int i = 0; i < 4; i++) {
			g.fill(bx + 2 + i, y + 4 + i, bx + 3 + i, y + 5 + i, 0xFFFFFFFF);
			g.fill(bx + 6 - i, y + 4 + i, bx + 7 - i, y + 5 + i, 0xFFFFFFFF);
		}

		// Border and face.
		g.fill(x, y + 12, x + w, y + h, 0xFF0846D2);
		g.fill(x + 2, y + 12, x + w - 2, y + h - 2, 0xFFECE9D8);

		// Icon.
		int ix = x + 9, iy = y + 19;
		switch (icon) {
			case ERROR -> {
				circle(g, ix + 7, iy + 7, 7, 0xFFC01818);
				circle(g, ix + 7, iy + 6, 5, 0xFFE83A2A);
				for (int i = 0; i < 6; i++) {
					g.fill(ix + 4 + i, iy + 4 + i, ix + 5 + i, iy + 5 + i, 0xFFFFFFFF);
					g.fill(ix + 9 - i, iy + 4 + i, ix + 10 - i, iy + 5 + i, 0xFFFFFFFF);
				}
			}
			case INFO -> {
				circle(g, ix + 7, iy + 7, 7, 0xFF1A52C8);
				circle(g, ix + 7, iy + 6, 5, 0xFF3C7CF0);
				g.fill(ix + 6, iy + 3, ix + 8, iy + 5, 0xFFFFFFFF);
				g.fill(ix + 6, iy + 6, ix + 8, iy + 11, 0xFFFFFFFF);
			}
			case COPY -> {
				g.fill(ix, iy + 3, ix + 14, iy + 13, 0xFFE0B040);
				g.fill(ix, iy + 1, ix + 6, iy + 3, 0xFFE0B040);
				g.fill(ix + 1, iy + 4, ix + 13, iy + 5, 0xFFF6D77A);
			}
			default -> {
			}
		}

		for (int i = 0; i < lines.length; i++) {
			smallText(g, font, Component.literal(lines[i]), ix + 22, iy + 1 + i * 8, 0xFF101010,
					false);
		}

		// Buttons, centred.
		int bw = 34, total = labels.length * bw + (labels.length - 1) * 6;
		int by = y + h - 16;
		for (int i = 0; i < labels.length; i++) {
			int x0 = x + (w - total) / 2 + i * (bw + 6);
			boolean hover = mx >= x0 && mx < x0 + bw && my >= by && my < by + 11;
			g.fill(x0, by, x0 + bw, by + 11, 0xFF003C74);
			g.fill(x0 + 1, by + 1, x0 + bw - 1, by + 10, hover ? 0xFFFFF4D6 : 0xFFF4F3EE);
			g.fill(x0 + 1, by + 9, x0 + bw - 1, by + 10, 0xFFD6D0C0);
			if (hover) {
				g.fill(x0 + 1, by + 1, x0 + bw - 1, by + 2, 0xFFF8B030);
			}
			String text = buttonText(labels[i]);
			Component label = Component.literal(text);
			smallText(g, font, label, x0 + (bw - small(font, text)) / 2, by + 3, 0xFF101010, false);
			// Stored with its French id, not the shown text, so clicks are matched by id in every
			// language.
			buttons.add(new Object[] {labels[i], new int[] {x0, by, bw, 11}});
		}
		return new int[] {x, y, w, h};
	}

	private static final String[] COPIED = {
			"rec2.pc.folder.documents", "rec2.pc.folder.desktop", "rec2.pc.folder.pictures",
			"rec2.pc.folder.downloads", "AppData\\Roaming\\.minecraft\\saves",
			"AppData\\Roaming\\.minecraft\\screenshots", "rec2.pc.folder.webcam",
			"rec2.pc.folder.music", "rec2.pc.folder.passwords"};

	/** A copied folder as displayed: translation keys read as path segments, the rest verbatim. */
	private static String copied(int i) {
		String entry = COPIED[i];
		// The passwords entry is shown as a file, without the trailing backslash the folders get.
		if (entry.equals("rec2.pc.folder.passwords")) {
			return I18n.get(entry);
		}
		// Entries not starting with "rec2." are literal path pieces and are shown as they are.
		return (entry.startsWith("rec2.") ? I18n.get(entry) : entry) + "\\";
	}

	private static void drawCopy(GuiGraphicsExtractor g, Font font, int vw, int taskbarY,
			double mx, double my, String user, long t) {
		float progress = Mth.clamp(t / (float) COPY_MS, 0, 1);
		if (progress < 1) {
			// A fake copy: the bar fills while "files" pass by, nothing real is touched.
			String file = "C:\\Users\\" + user + "\\" + copied((int) (t / 230) % COPIED.length);
			int[] r = dialog(g, font, vw, taskbarY, mx, my, I18n.get("rec2.pc.event.copying"),
					Icon.COPY, new String[] {I18n.get("rec2.pc.event.copying_from"), file,
					String.format(Locale.ROOT, "%d %%",
							(int) (progress * 100))});
			// The bar lies over the last text line (the percentage), from 31 px in, leaving 9 px
			// on the right.
			int bx = r[0] + 31, by = r[1] + r[3] - 9, bw = r[2] - 40;
			g.fill(bx, by, bx + bw, by + 5, 0xFF808080);
			g.fill(bx + 1, by + 1, bx + bw - 1, by + 4, 0xFFFFFFFF);
			int filled = (int) ((bw - 2) * progress);
			// Green blocks are 3 px wide with a 1 px gap, and a block is drawn only once all 3 px
			// fit, so the bar grows in steps.
			for (int i = 0; i + 3 <= filled; i += 4) {
				g.fill(bx + 1 + i, by + 1, bx + 4 + i, by + 4, 0xFF2BB540);
			}
		} else {
			dialog(g, font, vw, taskbarY, mx, my, I18n.get("rec2.pc.event.copy_done"), Icon.COPY,
					new String[] {I18n.get("rec2.pc.event.copy_done1"),
					I18n.get("rec2.pc.event.copy_done2")}, "OK");
		}
	}

	/** Start menu entries of the left panel; the last one sits at the bottom. */
	private static final String[] LEFT = {"rec2.pc.ucube", "rec2.pc.settings",
			"rec2.pc.start.my_documents", "rec2.pc.start.my_pictures", "rec2.pc.start.webcam",
			"rec2.pc.start.all_programs"};
	private static final String[] RIGHT = {"rec2.pc.start.my_computer",
			"rec2.pc.start.control_panel", "rec2.pc.start.search", "rec2.pc.start.run"};

	private static void drawStartMenu(GuiGraphicsExtractor g, Font font, int taskbarY, String user,
			long t) {
		int w = 156, h = 118, x = 0, y = taskbarY - h;
		g.fill(x + 2, y + 2, x + w + 2, y + h, 0x40000000);

		// Blue title bar.
		g.fill(x, y, x + w, y + 20, 0xFF1C5BD6);
		g.fill(x, y, x + w, y + 2, 0xFF5D9BFF);
		g.fill(x + 4, y + 3, x + 18, y + 17, 0xFFFFFFFF); // avatar
		g.fill(x + 5, y + 4, x + 17, y + 16, 0xFFE58A2C);
		g.fill(x + 8, y + 7, x + 14, y + 12, 0xFFF6C08A);
		smallText(g, font, Component.literal(user).withStyle(ChatFormatting.BOLD), x + 22, y + 7,
				0xFFFFFFFF, true);

		int bodyY = y + 20, bodyH = h - 20 - 14;
		int split = x + 70;
		g.fill(x, bodyY, split, bodyY + bodyH, 0xFFFFFFFF);
		g.fill(split, bodyY, x + w, bodyY + bodyH, 0xFFD3E5FA);
		g.fill(split, bodyY, split + 1, bodyY + bodyH, 0xFF95BDEE);

		// Example: at t = 1 000 ms the highlight is on index 2; from 1 680 ms it stays on index 4.
		int hovered = Math.min(LEFT.length - 2, (int) (t / 420)); // the highlight walks down, stopping before "All programs"
		for (int i = 0; i < LEFT.length; i++) {
			int iy = bodyY + 3 + i * 12;
			if (i == LEFT.length - 1) {
				iy = bodyY + bodyH - 12; // "All programs" sits apart on the left panel
				g.fill(x + 4, iy - 2, split - 4, iy - 1, 0xFFD0D0D0);
			}
			boolean hl = i == hovered;
			if (hl) {
				g.fill(x + 2, iy - 1, split - 2, iy + 9, 0xFF316AC5);
			}
			// Index 4 is the webcam entry and gets the red icon with a lens; the webcam key is
			// fourth in LEFT after zero.
			int color = i == 4 ? 0xFFE04040 : i == 0 ? 0xFFE3261E
					: i == 1 ? 0xFF8A8A8A : 0xFFE0B040;
			g.fill(x + 5, iy, x + 12, iy + 7, color);
			if (i == 4) {
				g.fill(x + 7, iy + 2, x + 10, iy + 5, 0xFFFF9A9A); // a webcam lens
			}
			smallText(g, font, Component.translatable(LEFT[i]), x + 15, iy + 1,
					hl ? 0xFFFFFFFF : 0xFF101010, false);
		}
		for (int i = 0; i < RIGHT.length; i++) {
			int iy = bodyY + 3 + i * 12;
			smallText(g, font, Component.translatable(RIGHT[i]), split + 4, iy + 1, 0xFF0A246A,
					false);
		}

		// Bottom bar with the log-off and shut-down buttons.
		int fy = y + h - 14;
		g.fill(x, fy, x + w, y + h, 0xFF1C5BD6);
		g.fill(x + 4, fy + 3, x + 11, fy + 10, 0xFFE0B040);
		smallText(g, font, Component.translatable("rec2.pc.start.log_off"), x + 14, fy + 4,
				0xFFFFFFFF, true);
		String shutDown = I18n.get("rec2.pc.start.shut_down");
		int ax = x + w - 4 - small(font, shutDown);
		g.fill(ax - 10, fy + 3, ax - 3, fy + 10, 0xFFD83A2A);
		smallText(g, font, Component.literal(shutDown), ax, fy + 4, 0xFFFFFFFF, true);
	}

	/** Pixel sprite of the arrow pointer: X is the black outline, W the white fill. */
	private static final String[] CURSOR = {
			"X.......", "XX......", "XWX.....", "XWWX....", "XWWWX...", "XWWWWX..", "XWWWWWX.",
			"XWWWWWWX", "XWWWXXXX", "XWXWWX..", "XX.XWX..", "X...XWX.", "....XWX.", ".....XX."};
	private static final float SMALL = 0.75f; // small text scale

	private static void drawGhostCursor(GuiGraphicsExtractor g, int vw, int taskbarY, long t) {
		float p = Mth.clamp(t / 2200.0f, 0, 1);
		// Smoothstep: starts and ends slowly, e.g. p = 0.5 gives 0.5, p = 0.25 gives about 0.16.
		float e = p * p * (3 - 2 * p); // smoothstep easing
		float sx = vw * 0.78f, sy = taskbarY * 0.72f;
		float ex = 22, ey = 20; // toward the Start button
		// The wobble shrinks to nothing as p reaches 1, so the pointer rests exactly on the end
		// point.
		float cx = Mth.lerp(e, sx, ex) + (float) Math.sin(t / 140.0) * 2 * (1 - p);
		float cy = Mth.lerp(e, sy, ey) + (float) Math.cos(t / 170.0) * 2 * (1 - p);

		// Blinks every 120 ms from when the pointer arrives at 2 200 ms until 2 900 ms.
		if (p >= 1 && (t / 120) % 2 == 0 && t < 2_900) {
			g.fill(9, 7, 35, 33, 0x553A6FD8); // blinking click highlight
		}
		g.pose().pushMatrix();
		g.pose().translate(cx, cy);
		g.pose().scale(SMALL, SMALL);
		for (int r = 0; r < CURSOR.length; r++) {
			for (int c = 0; c < CURSOR[r].length(); c++) {
				char ch = CURSOR[r].charAt(c);
				if (ch != '.') {
					g.fill(c, r, c + 1, r + 1, ch == 'X' ? 0xFF000000 : 0xFFFFFFFF);
				}
			}
		}
		g.pose().popMatrix();
	}

	/** "Webcam in use" balloon above the tray, at the bottom right. */
	private static void drawWebcamBalloon(GuiGraphicsExtractor g, Font font, int vw, int taskbarY,
			long t) {
		String l1 = I18n.get("rec2.pc.event.webcam_in_use");
		String l2 = I18n.get("rec2.pc.event.webcam_process");
		int w = Math.max(small(font, l1), small(font, l2)) + 20, h = 32;
		int x = vw - w - 4, y = taskbarY - h - 8;
		// Stacks above the other balloon when that one is up.
		if (UcubeUi.balloonRect(font, vw, taskbarY) != null) {
			y -= 40;
		}

		// XP balloon: pale yellow background, black edge, tail pointing to the tray.
		g.fill(x, y, x + w, y + h, 0xFF000000);
		g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFFFFFFE1);
		g.fill(x + w - 22, y + h, x + w - 14, y + h + 6, 0xFF000000);
		g.fill(x + w - 21, y + h - 1, x + w - 15, y + h + 5, 0xFFFFFFE1);

		boolean on = (t / 400) % 2 == 0;
		g.fill(x + 5, y + 5, x + 11, y + 11, on ? 0xFFE02020 : 0xFF701010);
		smallText(g, font, Component.translatable("rec2.pc.event.webcam").withStyle(ChatFormatting.BOLD), x + 14, y + 5,
				0xFF000000, false);
		smallText(g, font, Component.literal(l1), x + 5, y + 15, 0xFF202020, false);
		smallText(g, font, Component.literal(l2), x + 5, y + 23, 0xFFB01010, false);
	}

	private static int small(Font font, String s) {
		// Width of text drawn at the 0.75 scale, rounded to whole pixels.
		return Math.round(font.width(s) * SMALL);
	}

	private static void smallText(GuiGraphicsExtractor g, Font font, Component c, int x, int y,
			int color, boolean shadow) {
		g.pose().pushMatrix();
		g.pose().translate(x, y);
		g.pose().scale(SMALL, SMALL);
		g.text(font, c, 0, 0, color, shadow);
		g.pose().popMatrix();
	}

	private static void circle(GuiGraphicsExtractor g, int cx, int cy, int r, int color) {
		for (int dy = -r; dy <= r; dy++) {
			// Half width of each row of the filled disc; the row spans 2 * half + 1 px.
			int half = (int) Math.sqrt(r * r - dy * dy);
			g.fill(cx - half, cy + dy, cx + half + 1, cy + dy + 1, color);
		}
	}

	private static void play(SoundEvent sound, float pitch, float volume) {
		Minecraft.getInstance().getSoundManager()
				.play(SimpleSoundInstance.forUI(sound, pitch, volume));
	}
}
