/*
 * Draws the client-side video UI from state read out of UcubeVideos on every call: a sliding toast
 * announcing new videos, a red count badge on an icon, a balloon with a tail above the taskbar,
 * and a list of video rows with generated thumbnails. The class holds no state beyond its
 * constants. balloonRect is the single source of the balloon's bounds, and drawBalloon reuses it.
 * rowAt and rowCenter share ROW_H and LIST_TOP with drawVideoList, so hit testing lines up with
 * the drawn rows. Scaled text goes through small, which keeps each scale local to one draw.
 */
package fr.valrivio.rec2.client.video;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

/** "Ucube" video UI: new-video toast, taskbar badge and balloon, video list. */
public final class UcubeUi {

    /**
     * The sprite is 24x24, and every blit draws the whole sprite, sized by scaling the pose rather
     * than by the blit size.
     */
    private static final Identifier UCUBE = Identifier.fromNamespaceAndPath("rec2", "textures/gui/pc/ucube.png");

    private UcubeUi() {}

    /** "New videos available" toast (bottom-right). Slides in and out over
     *  9 seconds; hidden while a screen is open. */
    static void drawToast(GuiGraphicsExtractor g, DeltaTracker delta) {
        long shown = UcubeVideos.toastShownAt();
        Minecraft mc = Minecraft.getInstance();
        if (shown < 0 || mc.gui.screen() != null) return;
        long age = Util.getMillis() - shown;
        // The toast lives TOAST_MS from toastShownAt(), and a negative shown value means no toast.
        // An age below zero (clock went back) or past the window draws nothing.
        if (age < 0 || age > UcubeVideos.TOAST_MS) return;
        // The toast fades in over the first 260 ms and out over the last 260 ms, with k taking the
        // smaller of the two; at age 130 ms, in is 0.5 and the eased k is 1 - 0.25 = 0.75.
        float in = Mth.clamp(age / 260f, 0, 1);
        float out = Mth.clamp((UcubeVideos.TOAST_MS - age) / 260f, 0, 1);
        float k = Math.min(in, out);
        k = 1 - (1 - k) * (1 - k); // easeOutQuad

        Font font = mc.font;
        Component title = Component.translatable("rec2.video.toast.title").withStyle(ChatFormatting.BOLD);
        UcubeVideos.Video tv = UcubeVideos.toastVideo();
        boolean live = tv != null && tv.live;
        Component line1 = live ? Component.translatable("rec2.video.toast.live").withStyle(ChatFormatting.RED, ChatFormatting.BOLD)
                : Component.translatable("rec2.video.toast.line1");
        Component line2 = live ? Component.translatable("rec2.video.toast.live_line")
                : Component.translatable("rec2.video.toast.line2");
        // The title gets 30 px of extra room for the icon on its left (text starts at x+22) and
        // the close box on its right, while the body lines get 12 px of padding.
        int w = Math.max(font.width(title) + 30, Math.max(font.width(line1), font.width(line2)) + 12);
        int h = 46;
        int sw = g.guiWidth(), sh = g.guiHeight();
        // At k=0, x = sw + 2, just off the right edge. At k=1 the right edge sits 6 px inside the
        // screen, so the toast slides in from the right.
        int x = (int) (sw - 6 - w * k + (1 - k) * 8);
        int y = sh - h - 50;

        balloon(g, x, y, w, h, true);
        g.pose().pushMatrix();
        g.pose().translate(x + 6, y + 5);
        // Half scale draws the 24 px sprite at 12x12.
        g.pose().scale(0.5f, 0.5f);
        g.blit(RenderPipelines.GUI_TEXTURED, UCUBE, 0, 0, 0, 0, 24, 24, 24, 24);
        g.pose().popMatrix();
        g.text(font, title, x + 22, y + 7, 0xFF000000, false);
        g.text(font, line1, x + 6, y + 21, 0xFF202020, false);
        g.text(font, line2, x + 6, y + 32, 0xFF6A6A6A, false);
    }

    /** Hand-drawn balloon. */
    private static void balloon(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean close) {
        // Soft shadow + black border with cut corners + pale yellow fill.
        g.fill(x + 2, y + 2, x + w + 2, y + h + 2, 0x40000000);
        // The two black rects are each inset by 1 px on one axis, so their union leaves the four
        // corner pixels empty; the fill is then inset by 1 on both axes, leaving a 1 px border.
        g.fill(x + 1, y, x + w - 1, y + h, 0xFF000000);
        g.fill(x, y + 1, x + w, y + h - 1, 0xFF000000);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFFFFFFE1);

        if (close) {
            // The 8x8 close box ends 3 px inside the right edge, since w - 11 + 8 = w - 3.
            int cx = x + w - 11, cy = y + 4;
            g.fill(cx, cy, cx + 8, cy + 8, 0xFF808080);
            g.fill(cx + 1, cy + 1, cx + 7, cy + 7, 0xFFF4F4F0);
            // Each step paints one pixel on each diagonal, forming an X. At i=0 the pixels are
            // (cx+2, cy+2) and (cx+5, cy+2); at i=3 they are (cx+5, cy+5) and (cx+2, cy+5).
            for (int i = 0; i < 4; i++) {
                g.fill(cx + 2 + i, cy + 2 + i, cx + 3 + i, cy + 3 + i, 0xFF404040);
                g.fill(cx + 5 - i, cy + 2 + i, cx + 6 - i, cy + 3 + i, 0xFF404040);
            }
        }
    }

    /** Small red badge for unseen Ucube videos, drawn like a real OS
     *  notification bubble. */
    public static void drawBadge(GuiGraphicsExtractor g, Font font, int iconX, int iconY, int iconSize) {
        int n = UcubeVideos.unwatched();
        if (n <= 0) return;
        // Counts above 9 are capped at "9+" so the badge stays narrow.
        String s = n > 9 ? "9+" : Integer.toString(n);
        // The width is the text width at the 0.75 draw scale, rounded up, plus 4 px, with a floor
        // of 9. For example, text 12 px wide gives ceil(9) + 4 = 13.
        int bw = Math.max(9, (int) Math.ceil(font.width(s) * 0.75f) + 4);
        // The badge overhangs the icon's right edge and its top edge by 3 px each.
        int bx = iconX + iconSize - bw + 3, by = iconY - 3;
        // Two white rects with cut corners, as in balloon, then a red interior inset by 1 px,
        // leaving a white rim.
        g.fill(bx + 1, by, bx + bw - 1, by + 9, 0xFFFFFFFF);
        g.fill(bx, by + 1, bx + bw, by + 8, 0xFFFFFFFF);
        g.fill(bx + 1, by + 1, bx + bw - 1, by + 8, 0xFFE3261E);
        g.fill(bx + 2, by + 1, bx + bw - 2, by + 2, 0xFFFF6A5E); // gloss
        g.pose().pushMatrix();
        // Translating to the badge's horizontal center lets the text be drawn at minus half its
        // own width in scaled space, which centers it.
        g.pose().translate(bx + bw / 2f, by + 2f);
        g.pose().scale(0.75f, 0.75f);
        g.text(font, s, -font.width(s) / 2, 0, 0xFFFFFFFF, false);
        g.pose().popMatrix();
    }

    /** {@code [x, y, w, h]} of the new-video balloon, or {@code null}
     *  when there's nothing unwatched. */
    public static int[] balloonRect(Font font, int vw, int taskbarY) {
        if (UcubeVideos.unwatched() <= 0) return null;
        // Both body lines are measured at the 0.75 scale they are drawn at, plus 12 px of padding,
        // with a 96 px minimum.
        int w = Math.max(Math.round(font.width(Component.translatable("rec2.video.balloon.line1")) * 0.75f),
                Math.round(font.width(Component.translatable("rec2.video.balloon.line2")) * 0.75f)) + 12;
        w = Math.max(w, 96);
        int h = 34;
        // The balloon is anchored 4 px from the right edge and 7 px above taskbarY; the 6-row tail
        // below it reaches bottom+5, 2 px above the taskbar.
        return new int[]{vw - w - 4, taskbarY - h - 7, w, h};
    }

    /** Balloon in the screen's bottom-right corner. {@code taskbarY}
     *  = top of the taskbar so the tail points at the logo. */
    public static void drawBalloon(GuiGraphicsExtractor g, Font font, int vw, int taskbarY, double mx, double my) {
        int[] r = balloonRect(font, vw, taskbarY);
        if (r == null) return;
        int x = r[0], y = r[1], w = r[2], h = r[3]; int bottom = y + h;

        balloon(g, x, y, w, h, true);

        // Tail left of the tray clock (stepped triangle pointing down).
        int trayX = vw - (font.width("00:00") + 12), px = trayX - 13;
        for (int i = 0; i < 6; i++) {
            // Row i narrows from the left: the black edge spans px+i to px+7 and the fill spans
            // px+i+1 to px+6. Row 0 starts at bottom-1 and covers the balloon's bottom border, so
            // the fill flows into the tail.
            g.fill(px + i, bottom - 1 + i, px + 7, bottom + i, 0xFF000000);
            g.fill(px + i + 1, bottom - 1 + i, px + 6, bottom + i, 0xFFFFFFE1);
        }

        // Uses the same half-open bounds as balloonRect, and only underlines the link line.
        boolean hover = mx >= x && mx < x + w && my >= y && my < y + h;
        // Mini ucube icon (3/8 of the sprite).
        g.pose().pushMatrix();
        g.pose().translate(x + 4, y + 4);
        // A scale of 0.375 draws the sprite at 9x9.
        g.pose().scale(0.375f, 0.375f);
        g.blit(RenderPipelines.GUI_TEXTURED, UCUBE, 0, 0, 0, 0, 24, 24, 24, 24);
        g.pose().popMatrix();

        small(g, font, Component.translatable("rec2.video.balloon.title").withStyle(ChatFormatting.BOLD), x + 15, y + 5, 0xFF000000, 0.75f);
        small(g, font, Component.translatable("rec2.video.balloon.line1"), x + 5, y + 15, 0xFF202020, 0.75f);
        Component link = Component.translatable("rec2.video.balloon.line2");
        if (hover) link = link.copy().withStyle(ChatFormatting.UNDERLINE);
        small(g, font, link, x + 5, y + 24, 0xFF0B4FD8, 0.75f);

        // The ucube logo in the taskbar (smaller) at the tail's base.
        g.pose().pushMatrix();
        g.pose().translate(px, taskbarY + 3);
        g.pose().scale(0.33f, 0.33f);
        g.blit(RenderPipelines.GUI_TEXTURED, UCUBE, 0, 0, 0, 0, 24, 24, 24, 24);
        g.pose().popMatrix();
    }

    /** Index of the hovered video row, or -1. */
    public static int rowAt(int x0, int y0, int x1, int y1, double mx, double my) {
        List<UcubeVideos.Video> list = UcubeVideos.videos();
        // A pointer outside the list's columns returns -1 without scanning the rows.
        if (mx < x0 || mx >= x1) return -1;
        for (int i = 0; i < list.size(); i++) {
            // The last 2 px of each row are a gap that no row claims.
            int ry = y0 + LIST_TOP + i * ROW_H;
            // A row that would cross y1 is neither drawn nor hit, matching the break in
            // drawVideoList. For example, with y0=0 and my=40, row 1 starts at 33 and its hit zone
            // ends at 55, so it returns 1.
            if (ry + ROW_H > y1) break;
            if (my >= ry && my < ry + ROW_H - 2) return i;
        }
        return -1;
    }

    /** Coordinates (in the GUI) of the center of a video row. */
    public static double[] rowCenter(int x0, int y0, int x1, int i) {
        // The +11 is the middle of a row's 22 px hit zone. Neither i nor y1 is checked here.
        return new double[]{(x0 + x1) / 2.0, y0 + LIST_TOP + i * ROW_H + 11.0};
    }

    public static final int ROW_H = 24;
    /**
     * Leaves room above the first row for the half-scale header.
     */
    private static final int LIST_TOP = 9;

    /** Video list for Ucube (static thumbnails). */
    public static void drawVideoList(GuiGraphicsExtractor g, Font font, int x0, int y0, int x1, int y1, double mx, double my) {
        // Draws a 1 px frame just outside the given bounds.
        g.fill(x0 - 1, y0 - 1, x1 + 1, y1 + 1, 0xFFD0CCC0);
        g.fill(x0, y0, x1, y1, 0xFFFFFFFF);
        small(g, font, Component.translatable("rec2.video.list.header").withStyle(ChatFormatting.BOLD), x0 + 3, y0 + 2, 0xFF202020, 0.5f);

        List<UcubeVideos.Video> list = UcubeVideos.videos();
        // Uses the same geometry as rowAt, so the highlight always marks the row a click would
        // hit.
        int hover = rowAt(x0, y0, x1, y1, mx, my);
        for (int i = 0; i < list.size(); i++) {
            int ry = y0 + LIST_TOP + i * ROW_H;
            if (ry + ROW_H > y1) break;
            UcubeVideos.Video v = list.get(i);
            if (i == hover) g.fill(x0 + 1, ry - 1, x1 - 1, ry + ROW_H - 2, 0xFFE8EEF8);

            // Static, deterministic thumbnail (per-video "noise" pattern).
            int tx = x0 + 3, tw = 34, th = ROW_H - 4;
            g.fill(tx - 1, ry - 1, tx + tw + 1, ry + th + 1, 0xFF505050);
            g.fill(tx, ry, tx + tw, ry + th, 0xFF1E2620);
            for (int k = 0; k < 40; k++) {
                // Positions come from modular arithmetic on k and the video number, so a given
                // video always gets the same pattern. For k=1 and number=1: x offset (73+31) % 34
                // = 2, y offset (37+17) % 20 = 14. The long multiplication keeps the products from
                // overflowing int.
                int nx = tx + (int) ((k * 73L + v.number * 31L) % tw);
                int ny = ry + (int) ((k * 37L + v.number * 17L) % th);
                g.fill(nx, ny, nx + 1, ny + 1, (k & 1) == 0 ? 0xFF3C4A40 : 0xFF141A16);
            }
            // small three-tone bar glyph inside the thumbnail
            int sx = tx + 20, sy = ry + 8;
            g.fill(sx, sy, sx + 3, sy + 3, 0xFF8C9A8E);
            g.fill(sx, sy + 3, sx + 3, sy + 8, 0xFF5E6E64);
            g.fill(sx, sy + 8, sx + 3, sy + 11, 0xFF3E4C44);
            g.fill(tx + tw - 6, ry + 2, tx + tw - 3, ry + 5, 0xFFE02020); // rec dot
            // The camera number cycles 1 to 4 by video number; number 5 gives 1 + 4 % 4 = 1, so
            // "CAM 01".
            small(g, font, Component.literal("CAM 0" + Math.min(9, 1 + (v.number - 1) % 4)), tx + 2, ry + 2, 0xFFD8E0D8, 0.5f);
            if (v.live) {
                // Live entry: LIVE badge instead of a timecode.
                g.fill(tx, ry, tx + tw, ry + th, 0xFF101010);
                g.fill(tx + 2, ry + th - 8, tx + 30, ry + th - 2, 0xFFE3261E);
                small(g, font, Component.translatable("rec2.video.list.live_badge").withStyle(ChatFormatting.BOLD), tx + 3, ry + th - 7, 0xFFFFFFFF, 0.5f);
                small(g, font, Component.literal("WEBCAM"), tx + 2, ry + 2, 0xFFD8E0D8, 0.5f);
                int lx = tx + tw + 5;
                small(g, font, Component.translatable("rec2.video.list.live_title"), lx, ry + 1, 0xFF101010, 0.75f);
                small(g, font, Component.translatable("rec2.video.list.live_viewers"), lx, ry + 10, 0xFFE3261E, 0.5f);
                // Live rows skip the duration, date, views and NEW tag.
                continue;
            }
            // Converts ticks to seconds at 20 per second; 500 ticks gives "0:25".
            String dur = String.format("0:%02d", v.ticks() / 20);
            // Half-scale width, so the dark box hugs the timecode at the thumbnail's bottom-right.
            int dw = Math.round(font.width(dur) * 0.5f);
            g.fill(tx + tw - dw - 3, ry + th - 6, tx + tw - 1, ry + th - 1, 0xC0000000);
            small(g, font, Component.literal(dur), tx + tw - dw - 2, ry + th - 5, 0xFFFFFFFF, 0.5f);

            int lx = tx + tw + 5;
            Component title = Component.translatable("rec2.video.list.title", "0" + Math.min(9, 1 + (v.number - 1) % 4));
            small(g, font, title, lx, ry + 1, 0xFF101010, 0.75f);
            // The pattern comes from the language file, so the date format follows the chosen
            // language; recordedAt is epoch milliseconds shown in the system zone.
            String when = DateTimeFormatter.ofPattern(I18n.get("rec2.video.date_short"))
                    .withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(v.recordedAt));
            // The singular key is used only for exactly one view; zero views uses the plural.
            Component meta = Component.translatable(v.views != 1 ? "rec2.video.list.views" : "rec2.video.list.view", v.views, when);
            small(g, font, meta, lx, ry + 10, 0xFF707070, 0.5f);
            if (!v.watched) {
                Component neu = Component.translatable("rec2.video.list.new").withStyle(ChatFormatting.BOLD);
                int nw = Math.round(font.width(neu) * 0.5f);
                g.fill(lx, ry + 15, lx + nw + 3, ry + 21, 0xFFE3261E);
                small(g, font, neu, lx + 2, ry + 16, 0xFFFFFFFF, 0.5f);
            }
        }
    }

    /**
     * Translates first and then scales, so x and y stay in unscaled GUI units while the text
     * shrinks around that point; the push and pop restore the pose for the next draw.
     */
    private static void small(GuiGraphicsExtractor g, Font font, Component text, int x, int y, int color, float scale) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        g.text(font, text, 0, 0, color, false);
        g.pose().popMatrix();
    }
}
