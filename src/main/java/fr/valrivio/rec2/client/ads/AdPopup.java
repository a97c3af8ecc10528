package fr.valrivio.rec2.client.ads;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;

/**
 * Holds a single popup in static state that is shared by the screen and the tick. open sets the
 * ad, the number of close clicks needed and a random position, and queues a short jingle. tick
 * plays the jingle notes once they are due. draw recomputes the window and close-button rectangles
 * on every frame, and mouseClicked hit-tests against the rectangles from the latest draw, so
 * clicks only register after at least one draw. Higher levels add extra close clicks, a dodge,
 * shaking and noise.
 */
public final class AdPopup {

    private static final int BORDER = 2;
    private static final int TITLE_H = 12;
    private static final int CLOSE = 9;
    private static final long POP_MS = 240L;
    private static final RandomSource RANDOM = RandomSource.create();
    private static Ad ad;
    private static long openedAt;
    /**
     * Position as a fraction of the free space left beside the window; pop picks fx in [0.08,
     * 0.92) and fy in [0.06, 0.86).
     */
    private static float fx, fy;
    private static int closesLeft;
    private static boolean dodged;
    /**
     * Both are {x, y, width, height} in popup space. They are null from open until the first draw,
     * and again after close.
     */
    private static int[] rect, closeRect;
    /**
     * at is an absolute Util.getMillis time; the note sounds on the first tick at or after it.
     */
    private record Note(long at, SoundEvent sound, float pitch, float volume) {}
    private static final List<Note> notes = new ArrayList<>();
    private static final float SMALL = 0.75f;

    private AdPopup() {
    }

    public static boolean active() {
        return ad != null;
    }

    public static Ad current() {
        return ad;
    }

    public static void open(Ad a) {
        ad = a;
        dodged = false;
        // Level 8 and up needs 3 clicks, levels 6 and 7 need 2, and lower levels need 1. For
        // example, on a level-6 ad the first click on the close button moves the window and the
        // second closes it.
        closesLeft = a.level() >= 8 ? 3 : a.level() >= 6 ? 2 : 1;
        pop();
        jingle(a.level());
    }

    public static void close() {
        ad = null;
        rect = null;
        closeRect = null;
        notes.clear();
    }

    private static void pop() {
        // Resetting openedAt replays the pop-in scale animation at the new spot and restarts the
        // dodge delay.
        openedAt = Util.getMillis();
        fx = 0.08f + RANDOM.nextFloat() * 0.84f;
        fy = 0.06f + RANDOM.nextFloat() * 0.80f;
    }

    /**
     * Schedules notes relative to now. Levels up to 3 give four rising plings at 0, 90, 180 and
     * 270 ms. Levels 4 and 5 give four bit notes 110 ms apart. Levels 6 and 7 give three falling
     * bit notes 180 ms apart. Higher levels give two loud bass notes 420 ms apart.
     */
    private static void jingle(int level) {
        notes.clear();
        long now = Util.getMillis();
        if (level <= 3) {
            float[] p = {1.0f, 1.26f, 1.5f, 2.0f};
            for (int i = 0; i < p.length; i++) notes.add(new Note(now + i * 90L, SoundEvents.NOTE_BLOCK_PLING.value(), p[i], 0.45f));
        } else if (level <= 5) {
            float[] p = {1.0f, 1.19f, 1.41f, 1.33f};
            for (int i = 0; i < p.length; i++) notes.add(new Note(now + i * 110L, SoundEvents.NOTE_BLOCK_BIT.value(), p[i], 0.4f));
        } else if (level <= 7) {
            float[] p = {0.84f, 0.80f, 0.75f};
            for (int i = 0; i < p.length; i++) notes.add(new Note(now + i * 180L, SoundEvents.NOTE_BLOCK_BIT.value(), p[i], 0.35f));
        } else {
            notes.add(new Note(now, SoundEvents.NOTE_BLOCK_BASS.value(), 0.50f, 0.9f));
            notes.add(new Note(now + 420L, SoundEvents.NOTE_BLOCK_BASS.value(), 0.53f, 0.8f));
        }
    }

    static void tick() {
        long now = Util.getMillis();
        // Due notes are played and removed in one pass, and later ones wait, so timing is only as
        // fine as the tick rate.
        notes.removeIf(n -> {
            if (n.at() <= now) {
                play(n.sound(), n.pitch(), n.volume());
                return true;
            }
            return false;
        });
    }

    /**
     * Coordinates are in popup space. Returns true when the click is used, either on the close
     * button or anywhere on the window, and false outside the window or before any draw.
     */
    public static boolean mouseClicked(double mx, double my) {
        if (ad == null || rect == null) return false;
        if (inside(closeRect, mx, my)) {
            play(SoundEvents.UI_BUTTON_CLICK.value(), 1.2f, 0.5f);
            // Pre-decrement: with 3 clicks left, the first click leaves 2 and moves the window,
            // and only the click that reaches 0 closes it.
            if (--closesLeft > 0) {
                pop();
                play(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.6f);
            } else {
                close();
            }
            return true;
        }
        return inside(rect, mx, my);
    }

    private static boolean inside(int[] r, double mx, double my) {
        // Ranges are half-open, so a point at x + width lies outside.
        return r != null && mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3];
    }

    public static double[] closeCenter() {
        // For example, a closeRect of {100, 20, 9, 8} gives {104.5, 24.0}.
        return closeRect == null ? null : new double[] {closeRect[0] + closeRect[2] / 2.0, closeRect[1] + closeRect[3] / 2.0};
    }

    public static void draw(GuiGraphicsExtractor g, Font font, int vw, int areaH, double mx, double my) {
        if (ad == null) return;
        long now = Util.getMillis();
        long t = now - openedAt;

        int w = ad.w() + BORDER * 2;
        int h = ad.h() + TITLE_H + BORDER;
        // With vw 320 and a wide ad (w = 204), the free space is 116, so fx 0.5 gives x 58.
        // Math.max pins the window to 0 when it is wider than the area.
        int x = Math.round(fx * Math.max(0, vw - w));
        int y = Math.round(fy * Math.max(0, areaH - h));
        // From level 6, the window shakes during the first 260 ms of each 2600 ms cycle, by up to
        // 2 px horizontally from level 8 and 1 px otherwise.
        if (ad.level() >= 6 && (t % 2600) < 260) {
            x += (int) Math.round(Math.sin(t * 0.9) * (ad.level() >= 8 ? 2 : 1));
            y += (int) Math.round(Math.cos(t * 1.3) * 1);
        }
        rect = new int[] {x, y, w, h};
        // The close box is 9 wide and 8 tall, set 3 px in from the right edge and 2 px down.
        closeRect = new int[] {x + w - CLOSE - 3, y + 2, CLOSE, CLOSE - 1};

        // From level 5, once per opening and only after the pop-in ends, the window jumps away
        // when the cursor comes within 9 px of the close box centre on both axes. dodged is reset
        // only by open, so the box can be reached on the next approach.
        if (ad.level() >= 5 && !dodged && t > POP_MS
                && Math.abs(mx - (closeRect[0] + CLOSE / 2.0)) < CLOSE
                && Math.abs(my - (closeRect[1] + CLOSE / 2.0)) < CLOSE) {
            dodged = true;
            pop();
            play(SoundEvents.NOTE_BLOCK_BIT.value(), 1.8f, 0.5f);
        }

        g.pose().pushMatrix();
        if (t < POP_MS) {
            // Back-out easing: s is 0 at p = 0 and 1 at p = 1, overshoots above 1 in between, and
            // is floored at 0.05. The translate, scale and translate steps scale the window around
            // its centre.
            float p = t / (float) POP_MS;
            float c1 = 1.70158f;
            float c3 = c1 + 1f;
            float s = 1f + c3 * (float) Math.pow(p - 1, 3) + c1 * (float) Math.pow(p - 1, 2);
            s = Math.max(0.05f, s);
            g.pose().translate(x + w / 2f, y + h / 2f);
            g.pose().scale(s, s);
            g.pose().translate(-(x + w / 2f), -(y + h / 2f));
        }

        // XP window: drop shadow, blue frame, gradient title bar
        g.fill(x + 3, y + 3, x + w + 3, y + h + 3, 0x50000000);
        g.fill(x, y, x + w, y + h, 0xFF0846D2);
        // One colour per title-bar pixel row, so the array must hold at least TITLE_H entries.
        int[] rows = {
                0xFF3D8BFF, 0xFF2C7DFA, 0xFF1E70F2, 0xFF0F62EA, 0xFF0A5AE6, 0xFF0756E4,
                0xFF0554E2, 0xFF0552DE, 0xFF054FD8, 0xFF054CD2, 0xFF0548CB, 0xFF0444C4};
        for (int r = 0; r < TITLE_H; r++) {
            // Insetting the first two rows by 2 and 1 px rounds the top corners.
            int inset = r == 0 ? 2 : r == 1 ? 1 : 0;
            g.fill(x + inset, y + r, x + w - inset, y + r + 1, rows[r]);
        }
        g.fill(x + 3, y + 3, x + 9, y + 9, 0xFFFFD21E);
        g.fill(x + 5, y + 2, x + 7, y + 10, 0xFFFFD21E);
        g.fill(x + 2, y + 5, x + 10, y + 7, 0xFFFFD21E);
        g.fill(x + 5, y + 5, x + 7, y + 7, 0xFFE0301E);
        String adTitle = I18n.get(ad.title());
        String title = I18n.get("rec2.ads.window_title", adTitle);
        // If the full window title does not fit between the icon and the close box, the bare ad
        // title is used, and it is then cut one character at a time until it fits or only one
        // character is left.
        int room = w - 14 - CLOSE - 6;
        if (small(font, title) > room) title = adTitle;
        while (title.length() > 1 && small(font, title) > room) title = title.substring(0, title.length() - 1);
        smallText(g, font, Component.literal(title).withStyle(ChatFormatting.BOLD), x + 13, y + 3, -1, true);

        // close button: white outline, red box, white cross
        int bx = closeRect[0], by = closeRect[1];
        boolean hover = inside(closeRect, mx, my);
        g.fill(bx, by, bx + CLOSE, by + CLOSE - 1, 0xFFFFFFFF);
        g.fill(bx + 1, by + 1, bx + CLOSE - 1, by + CLOSE - 2, hover ? 0xFFFF6A4A : 0xFFDA3F26);
        for (int i = 0; i < 4; i++) {
            g.fill(bx + 2 + i, by + 2 + i, bx + 3 + i, by + 3 + i, 0xFFFFFFFF);
            g.fill(bx + 6 - i, by + 2 + i, bx + 7 - i, by + 3 + i, 0xFFFFFFFF);
        }

        // artwork
        int cx = x + BORDER, cy = y + TITLE_H;
        // The frame comes from wall-clock time, so all ads stay in step. For example, with frameMs
        // 180 and now 1000, 1000/180 = 5, and 5 % 6 gives frame 5.
        int frame = (int) ((now / ad.frameMs()) % Ad.FRAMES);
        g.pose().pushMatrix();
        g.pose().translate(cx, cy);
        // The blit copies a region the size of one source frame out of a strip srcH * FRAMES tall,
        // and this scale shrinks it to the display size.
        g.pose().scale(ad.w() / (float) ad.srcW(), ad.h() / (float) ad.srcH());
        g.blit(RenderPipelines.GUI_TEXTURED, ad.texture(),
                0, 0, 0f, frame * ad.srcH(), ad.srcW(), ad.srcH(), ad.srcW(), ad.srcH() * Ad.FRAMES);
        g.pose().popMatrix();
        // Drawn before the outer pop matrix is popped, so the noise scales with the pop-in like
        // the rest of the window.
        if (ad.level() >= 8) drawNoise(g, cx, cy, ad.w(), ad.h(), now);
        g.pose().popMatrix();
    }

    private static void drawNoise(GuiGraphicsExtractor g, int x, int y, int w, int h, long now) {
        // Seeding with now / 70 keeps the same noise pattern for 70 ms and then changes it. Each
        // frame draws 70 specks and a scanline on every second row, and draws a bright band in
        // about one frame out of five.
        RandomSource r = RandomSource.create(now / 70);
        for (int i = 0; i < 70; i++) {
            int px = x + r.nextInt(w), py = y + r.nextInt(h);
            g.fill(px, py, px + 1, py + 1, r.nextBoolean() ? 0x90FFFFFF : 0xA0000000);
        }
        for (int yy = y; yy < y + h; yy += 2) g.fill(x, yy, x + w, yy + 1, 0x18000000);
        if (r.nextInt(5) == 0) {
            int by = y + r.nextInt(Math.max(1, h - 6));
            g.fill(x, by, x + w, by + 2 + r.nextInt(4), 0x60FFFFFF);
        }
    }

    private static int small(Font font, String s) {
        // Bold width scaled by SMALL to match how smallText draws the string.
        return Math.round(font.width(Component.literal(s).withStyle(ChatFormatting.BOLD)) * SMALL);
    }

    private static void smallText(GuiGraphicsExtractor g, Font font, Component c, int x, int y, int color, boolean shadow) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(SMALL, SMALL);
        g.text(font, c, 0, 0, color, shadow);
        g.pose().popMatrix();
    }


    private static void play(SoundEvent sound, float pitch, float volume) {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
    }

    public static void placeForTest(float x, float y) {
        fx = Mth.clamp(x, 0f, 1f);
        fy = Mth.clamp(y, 0f, 1f);
        // Back-dating openedAt by POP_MS makes the next draw start at full size, without the
        // pop-in.
        openedAt = Util.getMillis() - POP_MS;
    }
}
