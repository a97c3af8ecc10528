package fr.valrivio.rec2.client.pc;

import fr.valrivio.rec2.block.ComputerBlock;
import fr.valrivio.rec2.client.ads.AdPopup;
import fr.valrivio.rec2.client.haunt.MMail;
import fr.valrivio.rec2.client.video.SurveillanceScreen;
import fr.valrivio.rec2.client.video.UcubeUi;
import fr.valrivio.rec2.client.video.UcubeVideos;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import org.lwjgl.sdl.SDLMouse;

/**
 * The interactive PC — a fake Windows 98 style desktop with Ucube at its core:
 * grass wallpaper, a pixel arrow cursor, a blue taskbar with a green "Start"
 * button, and Ucube's window floating over the desktop.
 *
 * <p>The desktop is drawn on a virtual screen (180 pixels high, at least 240 wide)
 * scaled up to whatever the window is — like pixel art. The real SDL cursor is
 * hidden while inside and a virtual one is drawn instead.
 */
public class PcScreen extends Screen {
    private static final Identifier WALLPAPER = Identifier.fromNamespaceAndPath("rec2", "textures/gui/pc/wallpaper.png");
    private static final Identifier UCUBE = Identifier.fromNamespaceAndPath("rec2", "textures/gui/pc/ucube.png");
    private static final Identifier GRASS = Identifier.fromNamespaceAndPath("rec2", "textures/gui/pc/grass.png");

    /** The wallpaper texture size. */
    private static final int WALL_W = 320;
    private static final int WALL_H = 180;
    // Desktop icons are 24x24, on the same grid as everything else.
    private static final int ICON = 24;

    /** Virtual height of the desktop; the width is at least MIN_V_W. */
    private static final int V_H = 180;
    private static final int MIN_V_W = 240;
    private static final int TASKBAR_H = 14;
    /** The only mouse button the desktop reacts to. */
    private static final int MOUSE_LEFT = 1;

    /** How long the fake "Rec v1.0" boot screen lasts, in seconds. */
    private static final float BOOT_SECONDS = 2.2f;

    /** The Ucube icon's position, on virtual coordinates. */
    private static final int ICON_X = 10;
    private static final int ICON_Y = 8;

    /** Size of the Ucube window, on virtual coordinates. */
    private static final int WIN_W = 200;
    private static final int WIN_H = 124;
    private static final int TITLE_H = 14;

    /** Classic arrow — X for the outline, W for the fill. */
    private static final String[] CURSOR = {
            "X.......", "XX......", "XWX.....", "XWWX....", "XWWWX...", "XWWWWX..",
            "XWWWWWX.", "XWWWWWWX", "XWWWXXXX", "XWXWWX..", "XX.XWX..", "X...XWX.",
            "....XWX.", ".....XX."
    };

    /** The fake boot plays only once, until resetBoot(). */
    private static boolean booted = false;

    private final long openedAt = Util.getMillis();
    private boolean booting;
    private boolean iconSelected;
    private boolean ucubeOpen;
    private int winX;
    private int winY;
    private boolean windowMoved;
    private boolean dragging;
    /** The drag's sub-pixel carry — the window moves whole pixels only, so paint stays razor-crisp. */
    private double dragRestX;
    private double dragRestY;

    /** The Settings window and its desktop icon. */
    private static final int SETTINGS_ICON_Y = 48;
    private final SettingsWindow settings = new SettingsWindow();
    private boolean settingsOpen;
    private boolean settingsIconSelected;
    /** Which window is on top while both are open (clicks and drawing follow it). */
    private boolean settingsOnTop;
    private boolean draggingSettings;

    public PcScreen() {
        super(Component.translatable("rec2.pc.title"));
        this.booting = !booted;
    }

    /** Hooks the computer block up to open this screen. */
    public static void register() {
        ComputerBlock.clientOpener = pos -> Minecraft.getInstance().gui.setScreen(new PcScreen());
    }

    /** Straight to the desktop, no boot, with Ucube's window already open. */
    public static PcScreen withUcubeOpen() {
        PcScreen screen = new PcScreen();
        screen.booting = false;
        screen.ucubeOpen = true;
        screen.iconSelected = true;
        return screen;
    }

    /** Testing: make the fake boot play again next time. */
    public static void resetBoot() {
        booted = false;
    }

    /** The factor turning the virtual desktop into the window: fits the height, with a minimum virtual width. */
    private float scale() {
        // Scale is the smaller of height/180 and width/240, so on a narrow window the width limits
        // it and the virtual height grows past 180. Example: a 480x360 window gives min(2, 2) = 2;
        // a 360x360 window gives min(2, 1.5) = 1.5, so the desktop is 240 wide and 240 high.
        return Math.min(this.height / (float) V_H, this.width / (float) MIN_V_W);
    }

    /** The virtual height actually covered by the screen. */
    private int virtualHeight() {
        // Rounded up so the last partial real-pixel row is still covered. With scale 1.5 and
        // height 361, 361 / 1.5 = 240.67 becomes 241.
        return (int) Math.ceil(this.height / scale());
    }

    private int taskbarY() {
        // The taskbar sticks to the bottom of the covered area, not to virtual row 180, so it
        // moves down when the virtual height grows.
        return virtualHeight() - TASKBAR_H;
    }

    /** The virtual width actually covered by the screen. */
    private int virtualWidth() {
        // Rounded up like the height, so the right edge is never left undrawn. When height limits
        // the scale, this can be well above 240, for example 960 / 2 = 480.
        return (int) Math.ceil(this.width / scale());
    }

    /**
     * This turns real GUI coordinates into virtual ones. Every hit test and every drawn position
     * after the pose scale uses virtual units.
     */
    private double vx(double guiX) {
        return guiX / scale();
    }

    private double vy(double guiY) {
        return guiY / scale();
    }

    public boolean isBooting() {
        return booting;
    }

    public boolean isUcubeOpen() {
        return ucubeOpen;
    }

    /** Virtual desktop's icons: their center on the REAL screen, to glide the cursor towards. */
    public double[] ucubeIconCenter() {
        return new double[]{(ICON_X + ICON / 2.0) * scale(), (ICON_Y + ICON / 2.0) * scale()};
    }

    public boolean isSettingsOpen() {
        return settingsOpen;
    }

    public double[] settingsIconCenter() {
        return new double[]{(ICON_X + ICON / 2.0) * scale(), (SETTINGS_ICON_Y + ICON / 2.0) * scale()};
    }

    /** Settings window controls' center on the real screen — "onglet:IA", "onglet:Voix", "ok", "liste:name:index" or another control name. */
    public double[] settingsCenter(String what) {
        // Center the window first, so the returned point matches where it will be drawn even if
        // nothing has been drawn since a resize.
        settings.center(virtualWidth(), taskbarY());
        double[] c = switch (what) {
            case "onglet:IA" -> settings.tabCenter(false);
            case "onglet:Voix" -> settings.tabCenter(true);
            case "ok" -> settings.okCenter();
            // The "liste:" form is split at the last colon. The name is what lies between the
            // six-character prefix and that colon, and the index is what follows it. A non-numeric
            // index throws NumberFormatException.
            default -> what.startsWith("liste:")
                    ? settings.listItemCenter(what.substring(6, what.lastIndexOf(':')),
                            Integer.parseInt(what.substring(what.lastIndexOf(':') + 1)))
                    : settings.controlCenter(what);
        };
        // Null passes through when the window has no such control.
        return c == null ? null : new double[]{c[0] * scale(), c[1] * scale()};
    }

    /** Ucube window close-button center on the REAL screen. */
    public double[] closeButtonCenter() {
        // The window may not have been placed yet, or the screen may have been resized. Placing it
        // here keeps the point in step with the drawn close button.
        placeWindowIfNeeded();
        // The close button sits 14 in from the right edge and 2 down, and is 11 wide. Adding 5.5
        // gives its center, as in drawUcubeWindow and overCloseButton.
        return new double[]{(winX + WIN_W - 14 + 5.5) * scale(), (winY + 2 + 5.5) * scale()};
    }

    /** Center of the unread-video balloon on the real screen, or null when none is showing. */
    public double[] videoBalloonCenter() {
        int[] r = UcubeUi.balloonRect(font, virtualWidth(), taskbarY());
        return r == null ? null : new double[]{(r[0] + r[2] / 2.0) * scale(), (r[1] + r[3] / 2.0) * scale()};
    }

    /** Real-screen center of the i-th video row in Ucube's window (0-based) — fixed spot, list order. */
    public double[] videoRowCenter(int i) {
        // Placed first so the rows line up with the window as it will be drawn.
        placeWindowIfNeeded();
        int[] a = videoArea();
        double[] c = UcubeUi.rowCenter(a[0], a[1], a[2], i);
        return new double[]{c[0] * scale(), c[1] * scale()};
    }

    /** The in-game event's button center with that label (real screen), or null. */
    public double[] eventButtonCenter(String label) {
        double[] c = PcEvents.buttonCenter(label);
        return c == null ? null : new double[]{c[0] * scale(), c[1] * scale()};
    }

    /** The mail icon's center on the real screen. */
    public double[] mailIconCenter() {
        double[] c = MMail.mailIconCenter();
        return new double[]{c[0] * scale(), c[1] * scale()};
    }

    /** The unread-mail balloon's center on the real screen. */
    public double[] mailMessageCenter() {
        double[] c = MMail.messageCenter(virtualWidth(), taskbarY());
        return new double[]{c[0] * scale(), c[1] * scale()};
    }

    /** The Foufle Maps icon center on the real screen. */
    public double[] mapsIconCenter() {
        double[] c = FoufleMap.iconCenter();
        return new double[]{c[0] * scale(), c[1] * scale()};
    }

    /** The Maps window's close button center on the real screen. */
    public double[] mapsCloseCenter() {
        double[] c = FoufleMap.closeCenter(virtualWidth(), taskbarY());
        return new double[]{c[0] * scale(), c[1] * scale()};
    }

    /** The video list area [x0,y0,x1,y1] inside Ucube's window, fixed zone. */
    private int[] videoArea() {
        int ix = winX + 3;
        int iy = winY + TITLE_H;
        int iw = WIN_W - 6;
        int ih = WIN_H - TITLE_H - 3;
        return new int[]{ix + 6, iy + 19, ix + iw - 6, iy + ih - 3};
    }

    /** Opens a surveillance video in the in-game player, or plays a low note when it can't. */
    private void playVideo(UcubeVideos.Video video) {
        // Null is ignored with no sound, for example when no featured video exists.
        if (video == null) return;
        play(SoundEvents.UI_BUTTON_CLICK.value(), 1.2f, 0.6f);
        if (!SurveillanceScreen.open(this.minecraft, video, true)) {
            play(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.8f); // the video couldn't be opened
        }
    }

    private void placeWindowIfNeeded() {
        // The window is centered above the taskbar until the user drags it. After that its own
        // position is kept and only clamped.
        if (!windowMoved) {
            winX = (virtualWidth() - WIN_W) / 2;
            winY = (taskbarY() - WIN_H) / 2;
        }
        clampWindow();
    }

    private void clampWindow() {
        // When the screen is narrower than the window, min and max swap roles so the window can
        // slide left into negative x. Otherwise it stays fully on screen horizontally.
        winX = Mth.clamp(winX, Math.min(0, virtualWidth() - WIN_W), Math.max(0, virtualWidth() - WIN_W));
        // Only the title bar has to stay above the taskbar, so the window can always be grabbed
        // again. The body may go under it.
        winY = Mth.clamp(winY, 0, Math.max(0, taskbarY() - TITLE_H));
    }

    @Override
    public boolean isPauseScreen() {
        return false; // the world behind stays alive
    }

    @Override
    public void tick() {
        // This is measured from construction, so time spent before the first tick counts toward
        // the boot.
        if (booting && (Util.getMillis() - openedAt) / 1000f >= BOOT_SECONDS) {
            finishBoot();
        }
        // The flag is false during the boot, so the event waits for the desktop.
        PcEvents.tick(!booting); // the in-game event runs once the desktop is up
    }

    /** Boots the desktop with the startup chime. */
    private void finishBoot() {
        booting = false;
        // This is static, so later PcScreens open straight to the desktop until resetBoot().
        booted = true;
        play(SoundEvents.NOTE_BLOCK_CHIME.value(), 1.2f, 0.5f);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Nothing: the desktop covers everything.
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // SDL can show the cursor again outside this screen, so it is hidden on every frame rather
        // than once.
        SDLMouse.SDL_HideCursor(); // keep the real cursor hidden every frame; a virtual one is drawn instead
        float s = scale();
        int vw = virtualWidth();
        double mx = vx(mouseX);
        double my = vy(mouseY);
        g.pose().pushMatrix();
        // Everything up to popMatrix is drawn in virtual units.
        g.pose().scale(s, s);
        if (booting) {
            drawBoot(g, vw, (Util.getMillis() - openedAt) / 1000f);
        } else {
            drawWallpaper(g, vw);
            drawDesktopIcon(g);
            drawSettingsIcon(g);
            // Centering happens before drawing, every frame, so the window follows resizes.
            // Drawing it either before or after Ucube's window makes the z-order follow
            // settingsOnTop.
            if (settingsOpen) settings.center(vw, taskbarY());
            if (settingsOpen && !settingsOnTop) settings.draw(g, this.font, mx, my); // behind Ucube's window
            if (ucubeOpen) {
                placeWindowIfNeeded();
                drawUcubeWindow(g, mx, my);
            }
            if (settingsOpen && settingsOnTop) settings.draw(g, this.font, mx, my);
            MMail.drawDesktop(g, this.font, vw, taskbarY(), mx, my); // the mail app + its balloon
            FoufleMap.drawDesktop(g, this.font, vw, taskbarY(), mx, my);
            drawTaskbar(g, vw);
            UcubeUi.drawBalloon(g, this.font, vw, taskbarY(), mx, my); // above the taskbar
            PcEvents.draw(g, this.font, vw, taskbarY(), mx, my);       // its modal over everything
            AdPopup.draw(g, this.font, vw, taskbarY(), mx, my); // ads on top of everything
        }
        // The cursor is drawn on the scaled desktop, the scanlines on the real screen.
        drawCursor(g, mx, my);
        g.pose().popMatrix();
        drawScanlines(g);
    }

    /** The fake boot screen — pure black, a big "Rec" logo, a loading bar with scrolling blocks. */
    private void drawBoot(GuiGraphicsExtractor g, int vw, float t) {
        g.fill(0, 0, vw, virtualHeight(), 0xFF000000);
        int cx = vw / 2;
        g.pose().pushMatrix();
        // When the virtual height is more than 180, this offset keeps the fixed 180-high boot
        // layout centered.
        g.pose().translate(0, (virtualHeight() - V_H) / 2); // centers the 180-high layout vertically
        // Logo: biggest and bolded — pixel style, with a narrow blinking cursor.
        g.pose().pushMatrix();
        g.pose().translate(cx, 52);
        g.pose().scale(3, 3);
        Component logo = Component.literal("Rec").withStyle(ChatFormatting.BOLD);
        int lw = this.font.width(logo);
        g.text(this.font, logo, -lw / 2, 0, 0xFFFFFFFF, false);
        // The cursor blinks three half-periods a second: on while the floor of t*3 is even.
        if ((int) (t * 3) % 2 == 0) {
            g.fill(-lw / 2 - 7, 1, -lw / 2 - 2, 6, 0xFFE02020); // red blinking cursor
            g.fill(-lw / 2 - 6, 2, -lw / 2 - 5, 3, 0xFFFF8A8A); // light highlight top-left
        }
        g.pose().popMatrix();
        g.centeredText(this.font, Component.literal("v1.0"), cx + 26, 82, 0xFFB0B0B0);
        // Loading bar: a sunken little 98 frame, painting scrolling blocks.
        int bw = 64;
        int bx = cx - bw / 2;
        int by = 112;
        g.fill(bx + 1, by, bx + bw - 1, by + 9, 0xFFB8B8B8);
        g.fill(bx, by + 1, bx + bw, by + 8, 0xFFB8B8B8);
        g.fill(bx + 1, by + 1, bx + bw - 1, by + 8, 0xFF000000);
        int travel = bw + 24;
        // The blocks scroll 50 virtual pixels a second and loop every 88, starting 20 to the left
        // of the bar, so they enter from off the edge.
        int head = (int) ((t * 50) % travel) - 20;
        for (int i = 0; i < 3; i++) {
            int x = bx + head + i * 7;
            // Each 5-wide block is clipped to the bar's 2-pixel inner margin. Fully hidden blocks
            // are skipped.
            int x0 = Math.max(x, bx + 2), x1 = Math.min(x + 5, bx + bw - 2);
            if (x1 > x0) {
                g.fill(x0, by + 2, x1, by + 7, 0xFF2B5FE0);      // blue block
                g.fill(x0, by + 2, x1, by + 3, 0xFF7FA8FF);      // soft lit top line
                g.fill(x0, by + 6, x1, by + 7, 0xFF1A3C9C);      // harder bottom line
            }
        }
        Component label = Component.translatable("rec2.pc.booting");
        g.centeredText(this.font, label, cx, 140, 0xFF6E6E6E);
        g.pose().popMatrix();
    }

    /** The grass wallpaper scaled at fill (aspect kept, the bottom never cropped). */
    private void drawWallpaper(GuiGraphicsExtractor g, int vw) {
        // The wallpaper is scaled to cover both dimensions. With vw 480 and height 180, ws =
        // max(1.5, 1) = 1.5.
        float ws = Math.max(vw / (float) WALL_W, virtualHeight() / (float) WALL_H);
        g.pose().pushMatrix();
        // It is centered horizontally and anchored to the bottom, so any overflow is cropped at
        // the top and the sides.
        g.pose().translate((vw - WALL_W * ws) / 2f, virtualHeight() - WALL_H * ws);
        g.pose().scale(ws, ws);
        g.blit(RenderPipelines.GUI_TEXTURED, WALLPAPER, 0, 0, 0, 0, WALL_W, WALL_H, WALL_W, WALL_H);
        g.pose().popMatrix();
    }

    /** The Ucube icon and its label, highlighted when selected. */
    private void drawDesktopIcon(GuiGraphicsExtractor g) {
        if (iconSelected) {
            g.fill(ICON_X - 1, ICON_Y - 1, ICON_X + ICON + 1, ICON_Y + ICON + 1, 0x553A6FD8);
        }
        g.blit(RenderPipelines.GUI_TEXTURED, UCUBE, ICON_X, ICON_Y, 0, 0, ICON, ICON, ICON, ICON);
        UcubeUi.drawBadge(g, this.font, ICON_X, ICON_Y, ICON); // the badge over the icon

        Component name = Component.translatable("rec2.pc.ucube");
        int tw = this.font.width(name);
        int tx = ICON_X + ICON / 2 - tw / 2;
        int ty = ICON_Y + ICON + 3;
        if (iconSelected) {
            g.fill(tx - 2, ty - 1, tx + tw + 1, ty + 9, 0xFF316AC5);
        }
        g.text(this.font, name, tx, ty, 0xFFFFFFFF, true);
    }

    /** The Settings icon and its label, highlighted when selected. */
    private void drawSettingsIcon(GuiGraphicsExtractor g) {
        int iy = SETTINGS_ICON_Y;
        if (settingsIconSelected) {
            g.fill(ICON_X - 1, iy - 1, ICON_X + ICON + 1, iy + ICON + 1, 0x553A6FD8);
        }
        g.blit(RenderPipelines.GUI_TEXTURED, SettingsWindow.ICON, ICON_X, iy, 0, 0, ICON, ICON, ICON, ICON);
        Component name = Component.translatable("rec2.pc.settings");
        int tw = this.font.width(name);
        // A wide label is kept from going more than 8 left of the icon. This matches the 8-pixel
        // slack in overSettingsIcon.
        int tx = Math.max(ICON_X - 8, ICON_X + ICON / 2 - tw / 2);
        int ty = iy + ICON + 3;
        if (settingsIconSelected) {
            g.fill(tx - 2, ty - 1, tx + tw + 1, ty + 9, 0xFF316AC5);
        }
        g.text(this.font, name, tx, ty, 0xFFFFFFFF, true);
    }

    private boolean overSettingsIcon(double mx, double my) {
        // The hit box covers the icon, its label 13 below it, and 8 pixels on each side for the
        // label's width.
        return mx >= ICON_X - 8 && mx < ICON_X + ICON + 8 && my >= SETTINGS_ICON_Y - 1 && my < SETTINGS_ICON_Y + ICON + 13;
    }


    private boolean overIcon(double mx, double my) {
        // The hit box is narrower than the settings icon's, 3 pixels each side, but covers the
        // label the same way.
        return mx >= ICON_X - 3 && mx < ICON_X + ICON + 3 && my >= ICON_Y - 1 && my < ICON_Y + ICON + 13;
    }

    /** Start button width on virtual coordinates (label + padding). */
    private int startButtonWidth() {
        // This is 17 for the grass icon plus the gap, the label width, and 7 of right padding.
        // Clicks on the Start button use the same width.
        return 17 + this.font.width(startText()) + 7;
    }

    private static Component startText() {
        return Component.translatable("rec2.pc.start").withStyle(ChatFormatting.BOLD, ChatFormatting.ITALIC);
    }

    /** The classic taskbar: raised bar, lit Start button with the grass icon, sunken clock. */
    private void drawTaskbar(GuiGraphicsExtractor g, int vw) {
        int y = taskbarY();
        int bottom = virtualHeight();
        g.fill(0, y, vw, bottom, 0xFF245EDC);               // surface
        g.fill(0, y, vw, y + 1, 0xFF3D95FF);               // light-blue top line
        g.fill(0, y + 1, vw, y + 2, 0xFF5AA8FF);        // lighter blue
        g.fill(0, y + 2, vw, y + 4, 0xFF2F6FE8);            // Subtle top border
        g.fill(0, bottom - 2, vw, bottom, 0xFF1A49B8); // deep blue bottom
        // Start button with a slanted right edge.
        int sw = startButtonWidth();
        g.fill(0, y, sw - 3, bottom, 0xFF3C9A3C);
        g.fill(sw - 3, y + 1, sw - 1, bottom - 1, 0xFF3C9A3C);
        g.fill(sw - 1, y + 3, sw, bottom - 3, 0xFF3C9A3C);
        g.fill(0, y, sw - 3, y + 2, 0xFF6CCB5F);           // light-green border
        g.fill(0, y + 2, sw - 2, y + 3, 0xFF4FB24A);        // darker green
        g.fill(0, bottom - 2, sw - 3, bottom, 0xFF2A7A2A);

        g.blit(RenderPipelines.GUI_TEXTURED, GRASS, 4, y + 2, 0, 0, 10, 10, 10, 10); // grass icon
        g.text(this.font, startText(), 17, y + 3, 0xFFFFFFFF, true);

        // Window button for Ucube, styled like the Start button.
        if (ucubeOpen) {
            int bx = sw + 4;
            g.fill(bx, y + 2, bx + 58, bottom - 1, 0xFF16409A);
            g.fill(bx + 1, y + 3, bx + 57, bottom - 2, 0xFF1E52B7);
            g.pose().pushMatrix();
            g.pose().translate(bx + 3, y + 4);
            g.pose().scale(0.375f, 0.375f);
            g.blit(RenderPipelines.GUI_TEXTURED, UCUBE, 0, 0, 0, 0, ICON, ICON, ICON, ICON);
            g.pose().popMatrix();
            g.text(this.font, Component.translatable("rec2.pc.ucube"), bx + 14, y + 3, 0xFFFFFFFF, true);
        }
        // Window button for Settings, after Ucube's window one.
        if (settingsOpen) {
            // The settings button moves right by the Ucube button's 58 width plus 4 of gap when
            // that button is shown.
            int bx = sw + 4 + (ucubeOpen ? 62 : 0);
            g.fill(bx, y + 2, bx + 70, bottom - 1, 0xFF16409A);
            g.fill(bx + 1, y + 3, bx + 69, bottom - 2, 0xFF1E52B7);
            g.pose().pushMatrix();
            g.pose().translate(bx + 3, y + 4);
            g.pose().scale(0.375f, 0.375f);
            g.blit(RenderPipelines.GUI_TEXTURED, SettingsWindow.ICON, 0, 0, 0, 0, ICON, ICON, ICON, ICON);
            g.pose().popMatrix();
            g.text(this.font, Component.translatable("rec2.pc.settings"), bx + 14, y + 3, 0xFFFFFFFF, true);
        }

        // This is the local wall clock, formatted each frame.
        String clock = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));
        int cw = this.font.width(clock) + 12;
        int tx = vw - cw;
        g.fill(tx, y, vw, bottom, 0xFF0F8BEC); // clock area
        g.fill(tx, y, vw, y + 1, 0xFF4CB2FF); // light top border
        g.fill(tx, y, tx + 1, bottom, 0xFF0C59B9);        // dark blue left border
        g.fill(tx + 1, y, tx + 2, bottom, 0xFF3CA6F5);
        g.text(this.font, clock, tx + 7, y + 3, 0xFFFFFFFF, true);
    }

    /** The help window: flat classic frame, gradient title bar and its X button. */
    private void drawUcubeWindow(GuiGraphicsExtractor g, double mx, double my) {
        int x = winX;
        int y = winY;
        int w = WIN_W;
        int h = WIN_H;
        // Drop shadow.
        g.fill(x + 3, y + 3, x + w + 3, y + h + 3, 0x50000000);
        // Title bar: blue gradient, one colour per pixel row.
        int[] rows = {0xFF3D8BFF, 0xFF2C7DFA, 0xFF1E70F2, 0xFF0F62EA, 0xFF0A5AE6, 0xFF0756E4,
                0xFF0554E2, 0xFF0554E2, 0xFF0552DE, 0xFF054FD8, 0xFF054CD2, 0xFF0548CB,
                0xFF0444C4, 0xFF0340BC};
        for (int r = 0; r < TITLE_H; r++) {
            // Only the top two rows are inset, which rounds the bar's top corners.
            int inset = r == 0 ? 2 : r == 1 ? 1 : 0; // 2px rounded like classic bars
            g.fill(x + inset, y + r, x + w - inset, y + r + 1, rows[r]);
        }
        // Small icon + the name in the bar (the Ucube texture scaled down to 12).
        g.pose().pushMatrix();
        g.pose().translate(x + 3, y + 1);
        g.pose().scale(0.5f, 0.5f);
        g.blit(RenderPipelines.GUI_TEXTURED, UCUBE, 0, 0, 0, 0, ICON, ICON, ICON, ICON);
        g.pose().popMatrix();
        g.text(this.font, Component.translatable("rec2.pc.ucube").withStyle(ChatFormatting.BOLD), x + 17, y + 3, 0xFFFFFFFF, true);
        // The actual X button (brighter red when hovered).
        int bx = x + w - 14;
        int by = y + 2;
        boolean hover = mx >= bx && mx < bx + 11 && my >= by && my < by + 11;
        g.fill(bx + 1, by, bx + 10, by + 11, 0xFFFFFFFF);
        g.fill(bx, by + 1, bx + 11, by + 10, 0xFFFFFFFF);
        g.fill(bx + 1, by + 1, bx + 10, by + 10, hover ? 0xFFF26B4E : 0xFFDA3F26);
        g.fill(bx + 1, by + 1, bx + 10, by + 2, hover ? 0xFFFF9C86 : 0xFFEE7A60);
        g.fill(bx + 1, by + 9, bx + 10, by + 10, 0xFFA82812);
        for (int i = 0; i < 5; i++) { // X glyph
            g.fill(bx + 3 + i, by + 3 + i, bx + 4 + i, by + 4 + i, 0xFFFFFFFF);
            g.fill(bx + 7 - i, by + 3 + i, bx + 8 - i, by + 4 + i, 0xFFFFFFFF);
        }
        // Body: frame, header and the video area.
        g.fill(x, y + TITLE_H, x + w, y + h, 0xFF0846D2);
        int ix = x + 3;
        int iy = y + TITLE_H;
        int iw = w - 6;
        int ih = h - TITLE_H - 3;
        g.fill(ix, iy, ix + iw, iy + ih, 0xFFECE9D8); // beige client area
        g.fill(ix, iy, ix + iw, iy + 13, 0xFFFFFFFF);
        g.fill(ix, iy + 13, ix + iw, iy + 14, 0xFFD0CCC0); // darker border
        // Icon in window
        g.fill(ix + 4, iy + 3, ix + 14, iy + 10, 0xFFE3261E);
        g.fill(ix + 8, iy + 4, ix + 9, iy + 9, 0xFFFFFFFF);
        g.fill(ix + 9, iy + 5, ix + 10, iy + 8, 0xFFFFFFFF);
        g.fill(ix + 10, iy + 6, ix + 11, iy + 7, 0xFFFFFFFF);
        g.text(this.font, Component.translatable("rec2.pc.ucube"), ix + 17, iy + 3, 0xFF202020, false);

        // Search field and its button — top right.
        int sx = ix + iw - 66;
        g.fill(sx, iy + 2, sx + 48, iy + 11, 0xFF9A9A9A);
        g.fill(sx + 1, iy + 3, sx + 47, iy + 10, 0xFFFFFFFF);
        g.fill(sx + 48, iy + 2, sx + 60, iy + 11, 0xFFC8C8C8);
        g.fill(sx + 52, iy + 4, sx + 55, iy + 7, 0xFF606060);        // the button glyph
        g.fill(sx + 55, iy + 7, sx + 57, iy + 9, 0xFF606060);
        // An empty list shows the placeholder, and clicking it plays nothing.
        if (!UcubeVideos.videos().isEmpty()) {
            int[] a = videoArea();
            UcubeUi.drawVideoList(g, this.font, a[0], a[1], a[2], a[3], mx, my);
        } else { // "no video" screen
            int vx0 = ix + 6;
            int vy0 = iy + 19;
            int vx1 = ix + iw - 6;
            int vy1 = iy + ih - 8;
            g.fill(vx0 - 1, vy0 - 1, vx1 + 1, vy1 + 1, 0xFF7A7A7A);
            g.fill(vx0, vy0, vx1, vy1, 0xFF0A0A0A);
            int cx = (vx0 + vx1) / 2;
            int cy = (vy0 + vy1) / 2;
            for (int r = 0; r < 9; r++) { // play triangle
                // Each row's width rises to 4 at the middle row and back down, which draws a
                // right-pointing triangle 9 rows high.
                int half = 4 - Math.abs(r - 4);
                g.fill(cx - 3, cy - 16 + r, cx - 2 + half * 2, cy - 16 + r + 1, 0xFF3A3A3A);
            }
            g.centeredText(this.font, Component.translatable("rec2.pc.no_video"), cx, cy, 0xFFC8C8C8);
            g.fill(vx0, vy1 + 3, vx1, vy1 + 5, 0xFFB8B4A8);
        }
    }

    private boolean overCloseButton(double mx, double my) {
        int bx = winX + WIN_W - 14;
        int by = winY + 2;
        return mx >= bx && mx < bx + 11 && my >= by && my < by + 11;
    }

    private boolean overWindow(double mx, double my) {
        // The taskbar is drawn over the window's body, so the part under it is not the window's.
        return mx >= winX && mx < winX + WIN_W && my >= winY && my < Math.min(winY + WIN_H, taskbarY());
    }

    private boolean overTitleBar(double mx, double my) {
        return mx >= winX && mx < winX + WIN_W && my >= winY && my < winY + TITLE_H;
    }

    private void drawCursor(GuiGraphicsExtractor g, double mx, double my) {
        g.pose().pushMatrix();
        g.pose().translate((float) mx, (float) my);
        g.pose().scale(3f / 4f, 3f / 4f);
        for (int r = 0; r < CURSOR.length; r++) {
            String row = CURSOR[r];
            for (int c = 0; c < row.length(); c++) {
                char ch = row.charAt(c);
                if (ch == 'X') {
                    g.fill(c, r, c + 1, r + 1, 0xFF000000);
                } else if (ch == 'W') {
                    g.fill(c, r, c + 1, r + 1, 0xFFFFFFFF);
                }
            }
        }
        g.pose().popMatrix();
    }

    /** Light CRT scanlines over the whole UI, real screen coordinates. */
    private void drawScanlines(GuiGraphicsExtractor g) {
        for (int y = 0; y < this.height; y += 3) {
            g.fill(0, y, this.width, y + 1, 0x0C000000);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Other buttons are consumed and do nothing, so they never reach the base Screen.
        if (event.button() != MOUSE_LEFT) return true;
        // Clicking during the boot only ends it. That click does not also land on the desktop.
        if (booting) { // one click skips the boot
            finishBoot();
            return true;
        }
        double mx = vx(event.x());
        double my = vy(event.y());
        // The checks go from top layer to bottom layer. The first handler that takes the click
        // stops the rest, so the order must match the drawing order in reverse.
        if (AdPopup.mouseClicked(mx, my)) return true; // ads get the click first
        // While an event is modal, every click below it is swallowed even if it hit nothing.
        if (PcEvents.mouseClicked(mx, my) || PcEvents.modal()) return true; // the in-game event takes the click, or blocks it while modal
        if (FoufleMap.mouseClicked(this.minecraft, mx, my, virtualWidth(), taskbarY())) return true; // the maps app
        if (MMail.mouseClicked(this.minecraft, mx, my, virtualWidth(), taskbarY())) return true; // icon/balloon → the mail
        int[] balloon = UcubeUi.balloonRect(this.font, virtualWidth(), taskbarY());
        if (balloon != null && mx >= balloon[0] && mx < balloon[0] + balloon[2]
                && my >= balloon[1] && my < balloon[1] + balloon[3]) {
            ucubeOpen = true;
            iconSelected = true;
            placeWindowIfNeeded();
            playVideo(UcubeVideos.featured()); // the featured video
            return true;
        }
        // Whether the open Ucube window covers the point; the settings window and icon yield to it.
        boolean overUcube = ucubeOpen && overWindow(mx, my);
        // The settings window gets the click only when no Ucube window above it covers that point.
        if (settingsOpen && (settingsOnTop || !overUcube)
                && settings.contains(mx, my)) {
            settingsOnTop = true;
            if (settings.overClose(mx, my)) {
                closeSettings();
                return true;
            }
            if (settings.overTitleBar(mx, my)) {
                draggingSettings = true;
                return true;
            }
            if (settings.okClicked(mx, my)) {
                // The OK click still goes to the window, so its effect is applied before close()
                // runs.
                settings.click(mx, my); // the window gets the click before it closes
                closeSettings();
                return true;
            }
            if (settings.click(mx, my)) {
                play(SoundEvents.UI_BUTTON_CLICK.value(), 1.2f, 0.4f);
            }
            // Any click inside the settings window is consumed, so it never reaches the desktop
            // beneath.
            return true;
        }
        // A click on Ucube's window raises it before the Ucube handling below.
        if (overUcube) settingsOnTop = false;
        if (overSettingsIcon(mx, my) && !overUcube) { // the settings icon → open (or raise) the settings
            settingsIconSelected = true;
            iconSelected = false;
            if (!settingsOpen) {
                settingsOpen = true;
                play(SoundEvents.UI_BUTTON_CLICK.value(), 1.2f, 0.6f);
            }
            settingsOnTop = true;
            return true;
        }
        if (ucubeOpen) { // close button, then title-bar drag, then a video row
            if (overCloseButton(mx, my)) {
                ucubeOpen = false;
                play(SoundEvents.UI_BUTTON_CLICK.value(), 1.0f, 0.6f);
                return true;
            }
            if (overTitleBar(mx, my)) {
                dragging = true;
                windowMoved = true;
                // The sub-pixel carry is reset so that a fraction left from an earlier drag
                // doesn't shift the new one.
                dragRestX = 0;
                dragRestY = 0;
                return true;
            }
            if (overWindow(mx, my)) {
                int[] a = videoArea();
                int row = UcubeUi.rowAt(a[0], a[1], a[2], a[3], mx, my);
                // The row index comes from the same area the list was drawn in, so it indexes
                // videos() directly.
                if (row >= 0) playVideo(UcubeVideos.videos().get(row));
                return true;
            }
        }
        if (overIcon(mx, my)) {
            iconSelected = true;
            settingsIconSelected = false;
            settingsOnTop = false; // Ucube's window comes to the front
            if (!ucubeOpen) {
                ucubeOpen = true;
                placeWindowIfNeeded();
                play(SoundEvents.UI_BUTTON_CLICK.value(), 1.2f, 0.6f);
            }
            return true;
        }
        iconSelected = false; // clicks on the desktop deselect the icon(s)
        settingsIconSelected = false;
        // The Start button is only checked once nothing else took the click, which also clears
        // both icon selections.
        if (my >= taskbarY() && mx < startButtonWidth()) {
            play(SoundEvents.UI_BUTTON_CLICK.value(), 0.8f, 0.6f); // the Start button only gives a click sound
        }
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (draggingSettings) {
            // The settings window does its own virtual conversion and clamping. It receives
            // virtual deltas.
            settings.drag(dx / scale(), dy / scale(), virtualWidth(), taskbarY());
            return true;
        }
        if (dragging) {
            dragRestX += dx / scale(); // convert to virtual-pixel dx
            dragRestY += dy / scale(); // same with dy
            // The cast truncates toward zero, so the carry keeps its sign for leftward and upward
            // drags. For example, -1.7 moves the window 1 pixel and leaves -0.7.
            int mx = (int) dragRestX; // the whole-pixel part of the move
            int my = (int) dragRestY;
            winX += mx;
            winY += my;
            dragRestX -= mx; // the fraction carries over to the next drag event
            dragRestY -= my;
            // After a clamp the carry is kept, not dropped.
            clampWindow();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Any release ends both drags, whatever button it was.
        dragging = false;
        draggingSettings = false;
        return true;
    }

    /** Closes the settings window. */
    private void closeSettings() {
        settings.close();
        settingsOpen = false;
        play(SoundEvents.UI_BUTTON_CLICK.value(), 1.0f, 0.6f);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (settingsOpen && settings.keyPressed(event)) return true; // the settings window takes the key first
        return super.keyPressed(event); // Escape closes
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (settingsOpen && settings.charTyped(event)) return true; // typed into the settings window
        return super.charTyped(event);
    }

    /** Leaving the fake desktop: close its windows and give the cursor back. */
    @Override
    public void removed() {
        // This runs however the screen leaves, whether by Escape or by another screen opening. It
        // hands the cursor back and closes the apps' state.
        settings.close();
        PcEvents.closed();
        FoufleMap.close();
        SDLMouse.SDL_ShowCursor(); // never hand the player back without their cursor
    }

    /** Plays a UI sound. */
    private void play(SoundEvent sound, float pitch, float volume) {
        this.minecraft.getSoundManager().play(
                SimpleSoundInstance.forUI(sound, pitch, volume));
    }
}
