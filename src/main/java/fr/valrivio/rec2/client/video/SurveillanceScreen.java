package fr.valrivio.rec2.client.video;

import fr.valrivio.rec2.client.haunt.LiveScreen;
import fr.valrivio.rec2.client.pc.PcScreen;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;

import org.lwjgl.sdl.SDLMouse;

/**
 * Full-screen playback of one stored capture as a surveillance feed: static, scanlines, corner brackets,
 * an on-screen display and a progress bar. Live videos are handed to {@link LiveScreen} instead.
 */
public class SurveillanceScreen extends Screen {

    /** Logo drawn next to the playback clock. */
    private static final Identifier UCUBE =
            Identifier.fromNamespaceAndPath("rec2", "textures/gui/pc/ucube.png");
    /**
     * Compared against MouseButtonEvent.button(), so this value follows that event's numbering.
     */
    private static final int MOUSE_LEFT = 1;

    private final Playback playback;
    private final boolean backToPc;
    /**
     * True only if this screen hid the HUD, so a HUD the player hid is not shown again on close.
     */
    private final boolean hidHud;
    private final RandomSource random = RandomSource.create();
    /**
     * Guards finish against re-entry: setScreen below triggers removed and can call back into
     * closing paths.
     */
    private boolean closing;

    private SurveillanceScreen(Playback playback, boolean backToPc, boolean hidHud) {
        super(Component.translatable("rec2.video.title"));
        this.playback = playback;
        this.backToPc = backToPc;
        this.hidHud = hidHud;
    }

    /**
     * Opens {@code video}; returns {@code false} when its playback cannot be started.
     */
    public static boolean open(Minecraft mc, UcubeVideos.Video video, boolean backToPc) {
        if (video.live) {
            LiveScreen.open(mc, video, backToPc);
            return true;
        }
        // Null from start means no screen opens and the HUD stays as it was.
        Playback p = Playback.start(mc, video);
        if (p == null) {
            return false;
        }
        // Hide the HUD during playback, remembering to restore it afterwards.
        boolean hide = !mc.gui.hud.isHidden();
        if (hide) {
            mc.gui.hud.toggle();
        }
        mc.gui.setScreen(new SurveillanceScreen(p, backToPc, hide));
        return true;
    }

    public Playback playback() {
        return playback;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void tick() {
        if (closing) {
            return;
        }
        // Another playback replaced this one: close.
        if (Playback.current() != playback) {
            finish();
            return;
        }
        playback.tick(minecraft);
        if (playback.finished()) {
            finish();
        }
    }

    @Override
    public void onClose() {
        finish();
    }

    /** Clicking button 1 leaves the feed; every click is consumed. */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() == MOUSE_LEFT) {
            finish();
        }
        // Returning true for every button keeps clicks from reaching anything underneath.
        return true;
    }

    /** Closing ends the playback too. */
    private void finish() {
        if (closing) {
            return;
        }
        // Set before setScreen so a nested onClose or tick returns at once.
        closing = true;
        cleanup();
        // Back to the PC with the gallery open again, or out to the free view.
        minecraft.gui.setScreen(backToPc ? PcScreen.withUcubeOpen() : null);
    }

    private void cleanup() {
        // Stops playback only if it is still ours, so a replacing playback keeps running.
        if (Playback.current() == playback) {
            Playback.stop(minecraft);
        }
        // Only toggles when still hidden, so running cleanup twice from finish and removed cannot
        // show and hide again.
        if (hidHud && minecraft.gui.hud.isHidden()) {
            minecraft.gui.hud.toggle();
        }
    }

    @Override
    public void removed() {
        cleanup();
        // Restores the cursor hidden each frame during render.
        SDLMouse.SDL_ShowCursor();
    }

    // No background: the feed is drawn straight over the world.
    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {}

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // No cursor over the feed.
        SDLMouse.SDL_HideCursor();
        int w = width;
        int h = height;
        int t = playback.tickCount();
        int total = playback.totalTicks();

        // Full static during the intro; over the outro the static fades back in.
        float snow = 0f; // 0 = clear picture, 1 = full static
        if (t < Playback.INTRO_TICKS) {
            snow = 1f;
        } else if (t > total - Playback.OUTRO_TICKS) {
            // The 1.4 factor reaches full static before the end: 10 of the last 14 ticks in, the
            // value is already 1.
            snow = Mth.clamp((t - (total - Playback.OUTRO_TICKS)) / (float) Playback.OUTRO_TICKS * 1.4f, 0f, 1f);
        }
        if (snow >= 1f) {
            // Full static: a dark backdrop under the noise.
            g.fill(0, 0, w, h, 0xFF0C0E0C);
        }
        drawGrain(g, w, h, snow);
        drawRollingBand(g, w, h);
        drawScanlines(g, w, h);
        drawFrame(g, w, h);
        drawOsd(g, w, h, t);
        drawPlayerBar(g, w, h);
    }

    /** Color of the light noise dots. */
    private static final int GRAIN_RED = 216, GRAIN_GREEN = 224, GRAIN_BLUE = 216;

    private void drawGrain(GuiGraphicsExtractor g, int w, int h, float snow) {
        // Dot count and opacity grow with the static.
        int count = (int) (w * h / 90 * (1f + snow * 6f));
        for (int i = 0; i < count; i++) {
            int x = random.nextInt(w);
            int y = random.nextInt(h);
            int lum = random.nextInt(256);
            int a = (int) (18 + snow * 150);
            // Dots either take the light grain color or plain black, at the same alpha.
            int col = lum > 128 ? (a << 24) | (GRAIN_RED << 16) | (GRAIN_GREEN << 8) | GRAIN_BLUE : (a << 24);
            g.fill(x, y, x + 1, y + 1, col);
        }
    }

    /** A bright interlace band rolling down, as off a tired CRT. */
    private void drawRollingBand(GuiGraphicsExtractor g, int w, int h) {
        float phase = (Util.getMillis() % 6000L) / 6000f;
        int bh = Math.max(6, h / 10);
        // Starts one band height above the top so the band slides in and out over a 6 s cycle.
        int y = (int) (phase * (h + bh)) - bh;
        g.fill(0, y, w, y + bh, 0x0CFFFFFF);
        g.fill(0, y + bh / 3, w, y + bh / 3 + 1, 0x14FFFFFF);
        // Occasional horizontal tear line.
        if (random.nextInt(18) == 0) {
            int ly = random.nextInt(h);
            g.fill(0, ly, w, ly + 1, 0x30FFFFFF);
        }
    }

    private void drawScanlines(GuiGraphicsExtractor g, int w, int h) {
        for (int y = 0; y < h; y += 2) {
            g.fill(0, y, w, y + 1, 0x16000000);
        }
    }

    private static final int FRAME_COLOR = 0xB0E8F0E8;
    private static final int CROSSHAIR_COLOR = 0x50E8F0E8;

    /** Subtle scan-frame brackets and center crosshair, like a security feed. */
    private void drawFrame(GuiGraphicsExtractor g, int w, int h) {
        // Same margin formula as drawOsd and drawPlayerBar, so text sits inside the brackets.
        int m = Math.max(8, h / 22);
        int l = Math.max(10, h / 12);
        int c = FRAME_COLOR;
        // corner brackets
        g.fill(m, m, m + l, m + 1, c);
        g.fill(m, m, m + 1, m + l, c);
        g.fill(w - m - l, m, w - m, m + 1, c);
        g.fill(w - m - 1, m, w - m, m + l, c);
        g.fill(m, h - m - 1, m + l, h - m, c);
        g.fill(m, h - m - l, m + 1, h - m, c);
        g.fill(w - m - l, h - m - 1, w - m, h - m, c);
        g.fill(w - m - 1, h - m - l, w - m, h - m, c);
        int cx = w / 2;
        int cy = h / 2;
        g.fill(cx - 4, cy, cx + 5, cy + 1, CROSSHAIR_COLOR);
        g.fill(cx, cy - 4, cx + 1, cy + 5, CROSSHAIR_COLOR);
    }

    /** OSD scale grows with the screen height, in steps of 0.5 and never below 1. */
    private float osdScale() {
        // Example: height 480 gives round(5.33) / 2 = 2.5.
        return Math.max(1f, Math.round(height / 180f * 2f) / 2f);
    }

    private void drawOsd(GuiGraphicsExtractor g, int w, int h, int t) {
        float s = osdScale();
        int m = Math.max(8, h / 22) + 6;
        // Sizes divided by scale so positions are in the scaled coordinate space set below.
        int vw = (int) (w / s);
        int vh = (int) (h / s);
        int vm = (int) (m / s);
        g.pose().pushMatrix();
        g.pose().scale(s, s);
        // Top-left: the camera number, cycling 01 to 04 with the video number.
        g.text(font, "CAM 0" + Math.min(9, 1 + (playback.video().number - 1) % 4), vm, vm, 0xFFE8F0E8, true);

        // Top-right: a blinking REC dot + label.
        String rec = "REC";
        int rw = font.width(rec);
        int rx = vw - vm - rw;
        g.text(font, rec, rx, vm, 0xFFE8F0E8, true);
        boolean blinkOn = (Util.getMillis() / 600L) % 2 == 0;
        if (blinkOn) {
            // A rounded dot with a small highlight.
            g.fill(rx - 9, vm + 1, rx - 3, vm + 7, 0xFFE02020);
            g.fill(rx - 8, vm, rx - 4, vm + 8, 0xFFE02020);
            g.fill(rx - 8, vm + 2, rx - 7, vm + 3, 0xFFFF8A8A);
        }

        // Bottom-left: the date and time of the current frame.
        long ms = playback.video().recordedAt + (long) playback.clipTick() * 50L;
        // Pattern comes from the language file, so the stamp format follows the client language.
        String stamp = DateTimeFormatter.ofPattern(I18n.get("rec2.video.date_stamp"))
                .withZone(ZoneId.systemDefault())
                .format(Instant.ofEpochMilli(ms));
        // 9 is the font line height; 6 more lifts the text above the progress bar.
        g.text(font, stamp, vm, vh - vm - 9 - 6, 0xFFE8F0E8, true);
        g.pose().popMatrix();
    }

    /**
     * A media bar: clip progress as a thin line along the bottom with a knob at the cut, and the elapsed
     * and total clip time with the ucube logo at the bottom right.
     */
    private void drawPlayerBar(GuiGraphicsExtractor g, int w, int h) {
        int clip = Math.max(1, playback.clipTicks());
        // Skipping the intro's static, the bar starts moving only when the picture clears.
        float progress = Mth.clamp((playback.tickCount() - Playback.INTRO_TICKS) / (float) clip, 0f, 1f);
        int bh = Math.max(2, h / 120);
        g.fill(0, h - bh, w, h, 0x80404040);
        g.fill(0, h - bh, (int) (w * progress), h, 0xFFE3261E);
        // the knob at the cut
        int knob = bh + 2;
        int kx = (int) (w * progress);
        // Knob is centered on the cut and extends one pixel above the bar.
        g.fill(kx - knob / 2, h - bh - 1, kx + knob / 2 + 1, h, 0xFFE3261E);
        // clock and logo, on the OSD scale
        float s = osdScale();
        g.pose().pushMatrix();
        int vw = (int) (w / s);
        int vh = (int) (h / s);
        int m = (int) ((Math.max(8, h / 22) + 6) / s);
        g.pose().scale(s, s);
        String time = clock(playback.clipTick()) + " / " + clock(clip);
        int tw = font.width(time);
        g.text(font, time, vw - m - tw, vh - m - 9 - 6, 0xC0FFFFFF, true);
        g.pose().pushMatrix();
        // Logo sits 16 scaled units left of the clock text.
        g.pose().translate(vw - m - tw - 16, vh - m - 9 - 7);
        g.pose().scale(0.45f, 0.45f);
        // 24 scaled by 0.45 gives about 11 units, close to the text height.
        g.blit(RenderPipelines.GUI_TEXTURED, UCUBE, 0, 0, 0f, 0f, 24, 24, 24, 24);
        g.pose().popMatrix();
        g.pose().popMatrix();
    }

    private static String clock(int ticks) {
        int sec = ticks / 20;
        // Example: 2500 ticks is 125 s, shown as 2:05.
        return String.format("%d:%02d", sec / 60, sec % 60);
    }
}
