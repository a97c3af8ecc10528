/*
 * Shows an API key setup window drawn as a desktop window over a wallpaper and taskbar, with a
 * keys page holding one field per Service and a guide page of numbered steps for getting each key.
 * init sets the window rectangle and, on the keys page only, builds EditBoxes filled from
 * AssistantConfig. save writes the boxes back and persists the config, and it runs before every
 * page switch, widget rebuild and launch. Each frame the draw methods repaint everything and
 * refill the clickables list, which mouseClicked tests from last to first. The guide field selects
 * the page, and ticks drives the blinking tray light and the timed balloon.
 */
package fr.valrivio.rec2.client.consent;

import fr.valrivio.rec2.client.assistant.AssistantConfig;
import fr.valrivio.rec2.client.world.WorldLauncher;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration des clés d'API de l'assistant, présentée comme une fenêtre
 * Windows posée sur le bureau du PC, avec deux onglets : les clés et le
 * guide pour les obtenir.
 */
public class AiSetupScreen extends Screen {

    private static final Logger LOGGER = LoggerFactory.getLogger("rec2");

    public static volatile boolean showInTests;

    private static final Identifier WALLPAPER =
            Identifier.fromNamespaceAndPath("rec2", "textures/gui/pc/wallpaper.png");
    private static final Identifier GRASS =
            Identifier.fromNamespaceAndPath("rec2", "textures/gui/pc/grass.png");
    private static final Identifier ICON =
            Identifier.fromNamespaceAndPath("rec2", "textures/gui/pc/settings.png");
    /**
     * Native size of the wallpaper texture; drawWallpaper scales it from these dimensions.
     */
    private static final int WALL_W = 256;
    private static final int WALL_H = 160;

    // Palette.
    private static final int FACE = 0xFFECE9D8;
    private static final int PANEL = 0xFFFCFCFE;
    private static final int PANEL_BORDER = 0xFF919B9C;
    private static final int FIELD_BORDER = 0xFF7F9DB9;
    private static final int TEXT = 0xFF000000;
    private static final int HINT = 0xFF9A9A9A;
    private static final int LINK = 0xFF0B4FD8;

    /**
     * Scale for all small text and button labels; widths measured with font.width are multiplied
     * by it, and wrap widths are divided by it.
     */
    private static final float SMALL = 0.75F;
    private static final int TITLE_H = 14;
    private static final int TASKBAR_H = 16;
    /**
     * Vertical step between key rows; init and drawModels must use the same value so each EditBox
     * lands inside its drawn field.
     */
    private static final int ROW_H = 15;

    /** Durée (en ticks, 20/s) du balloon de toast avant fermeture automatique. */
    private static final int BALLOON_TICKS = 200;

    /**
     * id builds the translation keys for label, hint and guide steps; provider is the key slot in
     * AssistantConfig.apiKeys and is null only for FISH, whose key lives in fishApiKey; steps is
     * how many rec2.aisetup.guide.<id>.<n> entries drawGuide shows, numbered from 1.
     */
    public enum Service {
        CLAUDE("claude", AssistantConfig.Provider.ANTHROPIC,
                "https://platform.claude.com/settings/keys", 5),
        OPENAI("openai", AssistantConfig.Provider.OPENAI,
                "https://platform.openai.com/api-keys", 5),
        GEMINI("gemini", AssistantConfig.Provider.GEMINI,
                "https://aistudio.google.com/apikey", 4),
        MISTRAL("mistral", AssistantConfig.Provider.MISTRAL,
                "https://console.mistral.ai/api-keys", 5),
        FISH("fish", null, "https://fish.audio/app/api-keys", 4);

        final String id;
        final AssistantConfig.Provider provider;
        final String url;
        final int steps;

        Service(String id, AssistantConfig.Provider provider, String url, int steps) {
            this.id = id;
            this.provider = provider;
            this.url = url;
            this.steps = steps;
        }

        String label() {
            return I18n.get("rec2.aisetup.service." + id);
        }

        String use() {
            return I18n.get("rec2.aisetup.use." + id);
        }
    }

    /**
     * Hit rectangle, half-open on the right and bottom edges, with the action to run; rebuilt
     * every frame by the draw methods.
     */
    private record Clickable(int x0, int y0, int x1, int y1, Runnable action) {
        boolean contains(double x, double y) {
            return x >= x0 && x < x1 && y >= y0 && y < y1;
        }
    }

    private final Screen parent;
    /**
     * Read once at construction; save mutates this object in place and then calls its save.
     */
    private final AssistantConfig config = AssistantConfig.get();

    /**
     * Empty while the guide page is shown, because init returns before creating boxes; save then
     * has no fields to write back.
     */
    private final Map<Service, EditBox> boxes = new EnumMap<>(Service.class);
    /**
     * Cleared at the start of each frame, so it only ever holds the hit areas of the last drawn
     * frame, in drawing order.
     */
    private final List<Clickable> clickables = new ArrayList<>();

    /**
     * Null means the keys page; otherwise the service whose guide is open.
     */
    private Service guide;
    /**
     * Incremented once per client tick; the balloon shows for ticks 20 to 220 and the tray light
     * toggles every 10 ticks.
     */
    private int ticks;
    /** Balloon fermé par un clic. */
    private boolean balloonClosed;

    /**
     * Window rectangle, computed in init and read by every layout helper and draw method.
     */
    private int wx;
    private int wy;
    private int ww;
    private int wh;

    public AiSetupScreen(Screen parent) {
        super(Component.translatable("rec2.aisetup.title"));
        this.parent = parent;
    }

    /** Escape never shuts the fenêtre : l'utilisateur fait toujours le
     *  choix explicite (Start / Skip). */
    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    private int taskbarY() {
        return height - TASKBAR_H;
    }

    /**
     * Panel geometry is relative to the window: 8px side margins, and the panel starts 16px below
     * the title bar to leave room for the tabs.
     */
    private int panelX() {
        return wx + 8;
    }

    private int panelY() {
        return wy + TITLE_H + 16;
    }

    private int panelW() {
        return ww - 16;
    }

    private int labelW() {
        // Label column is a quarter of the panel, capped at 70px; a 314px panel gives min(70, 78)
        // = 70.
        return Math.min(70, panelW() / 4);
    }

    @Override
    protected void init() {
        // init runs again on resize and on rebuildWidgets, so typed values are saved before the
        // boxes are thrown away and refilled from config through key().
        if (!boxes.isEmpty()) save();
        boxes.clear();
        // Window is at most 330x220 and keeps a 10px side margin and room above the taskbar.
        // Example at 400x240: taskbarY 224, ww 330, wh min(212, 220) = 212, wx 35, wy max(4, 6) =
        // 6.
        ww = Math.min(width - 20, 330);
        wh = Math.min(taskbarY() - 12, 220);
        wx = (width - ww) / 2;
        wy = Math.max(4, (taskbarY() - wh) / 2);
        // Geometry is set before this return because drawWindow and drawGuide still need it on the
        // guide page.
        if (guide != null) return; // la page guide n'a pas de champs.

        // Same field column as drawModels: with panelX 43, labelW 70 and panelW 314, the fields
        // start at x 119 and are 230 wide; the box is inset 3px and made 4px narrower to sit
        // inside the 1px field border.
        int fx = panelX() + labelW() + 6;
        int fw = panelW() - labelW() - 14;
        int y = panelY() + 8;
        for (Service s : Service.values()) {
            // Borderless and without a shadow, so only the field that drawModels paints behind it
            // is visible.
            EditBox box = new EditBox(font, fx + 3, y + 2, fw - 4, 9, Component.literal(s.label()));
            box.setBordered(false);
            box.setTextColor(TEXT);
            box.setTextShadow(false);
            box.setMaxLength(300);
            box.setValue(key(s));
            boxes.put(s, addRenderableWidget(box));
            y += ROW_H;
        }
    }

    private String key(Service s) {
        // A provider with no stored entry reads as an empty field.
        return s == Service.FISH ? config.fishApiKey : config.apiKeys.getOrDefault(s.provider, "");
    }

    private void save() {
        for (Map.Entry<Service, EditBox> e : boxes.entrySet()) {
            // Values are trimmed, and empty ones are stored too, so clearing a field erases the
            // saved key.
            String v = e.getValue().getValue().trim();
            if (e.getKey() == Service.FISH) config.fishApiKey = v;
            else config.apiKeys.put(e.getKey().provider, v);
        }
        // Sans clé pour le provider courant, brancher la première clé saisie,
        // dans l'ordre d'affichage du tableau.
        if (config.apiKey().isEmpty()) {
            for (Service s : Service.values()) {
                // FISH is skipped by the null provider check, so only services with a provider can
                // become the active provider, and the first non-blank one in enum order wins.
                if (s.provider != null
                        && !config.apiKeys.getOrDefault(s.provider, "").isBlank()) {
                    config.provider = s.provider;
                    break;
                }
            }
        }
        // A non-blank fish key switches TTS to FISH; a blank one leaves the current TTS setting
        // unchanged.
        if (!config.fishApiKey.isBlank()) config.tts = AssistantConfig.Tts.FISH;
        config.save();
    }

    /** Ouvre directement la page guide d'un service. */
    public void showGuide(Service s) {
        openGuide(s);
    }

    private void openGuide(Service s) {
        // Saves before changing page, since rebuildWidgets recreates the boxes from config;
        // passing null returns to the keys page.
        save();
        guide = s;
        rebuildWidgets();
    }

    /** On avance et on pose le monde d'accueil. */
    private void finish() {
        // Used by the close cross, Start and Skip alike, so every one of them keeps the typed keys
        // before launching the world.
        save();
        WorldLauncher.launch(minecraft, parent);
    }

    private static void openLink(String url) {
        try {
            // Hands the URL to the Windows URL handler through rundll32; if the process cannot be
            // started, the failure is only logged.
            new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url).start();
        } catch (Exception e) {
            LOGGER.warn("Could not open {}", url, e);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The first click anywhere closes the balloon toast (croix included), while it shows.
        boolean balloonOpen = !balloonClosed && ticks >= 20 && ticks - 20 <= BALLOON_TICKS;
        balloonClosed = true;

        // Iterates over a snapshot from last to first, so the most recently drawn area wins. The
        // balloon is drawn last, so its cross and link are checked before anything underneath it,
        // and changes made by an action do not affect the loop.
        List<Clickable> list = List.copyOf(clickables);
        for (int i = list.size() - 1; i >= 0; i--) {
            Clickable c = list.get(i);
            if (c.contains(event.x(), event.y())) {
                c.action().run();
                return true;
            }
        }
        // Tant que le balloon était ouvert, le clic est consommé.
        if (balloonOpen) return true;
        // Only clicks that hit no drawn area reach the vanilla handling, which is what lets the
        // EditBoxes take focus.
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public void tick() {
        ticks++;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Pas de dirt / blur de vanilla : l'écran est le bureau.
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Order matters: the window is drawn before the page content, super draws the EditBoxes
        // over the painted fields, and the balloon comes last so it covers them and its hit areas
        // are tested first.
        clickables.clear();
        drawWallpaper(g);
        drawTaskbar(g);
        drawWindow(g, mouseX, mouseY);
        // Les EditBox se dessinent dans super, par-dessus les champs.
        if (guide == null) drawModels(g, mouseX, mouseY);
        else drawGuide(g, mouseX, mouseY);
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        drawBalloon(g, mouseX, mouseY);
    }

    private void drawWallpaper(GuiGraphicsExtractor g) {
        // Cover scaling with the bottom edge anchored and horizontal centring. At 400x240 the
        // scale is max(1.5625, 1.5) = 1.5625, the image becomes 400x250, and its top 10px fall
        // above the screen.
        float ws = Math.max(width / (float) WALL_W, height / (float) WALL_H);
        g.pose().pushMatrix();
        g.pose().translate((width - WALL_W * ws) / 2, height - WALL_H * ws);
        g.pose().scale(ws, ws);
        g.blit(RenderPipelines.GUI_TEXTURED, WALLPAPER, 0, 0, 0.0F, 0.0F, WALL_W, WALL_H, WALL_W, WALL_H);
        g.pose().popMatrix();
    }

    /** Abscisse de la zone de notification de la barre des tâches. */
    private int trayX() {
        // Uses the width of "00:00" rather than the current time, so it matches drawTaskbar's tx
        // whenever the clock text is that wide; the tray light and balloon pointer are placed from
        // it.
        return width - (font.width("00:00") + 12) - 14;
    }

    private void drawTaskbar(GuiGraphicsExtractor g) {
        int y = taskbarY();
        int bottom = height;
        g.fill(0, y, width, bottom, 0xFF245EDC);
        g.fill(0, y, width, y + 1, 0xFF3D95FF);
        g.fill(0, y + 1, width, y + 2, 0xFF5AA8FF);
        g.fill(0, y + 2, width, y + 4, 0xFF2F6FE8);
        g.fill(0, bottom - 2, width, bottom, 0xFF1A49B8);

        Component start = Component.translatable("rec2.pc.start")
                .withStyle(ChatFormatting.BOLD, ChatFormatting.ITALIC);
        // 17 is the text offset after the 10px grass icon drawn at x 4, plus 7px of right padding;
        // the three fills that follow round the right end of the start button.
        int sw = 17 + font.width(start) + 7;
        g.fill(0, y, sw - 3, bottom, 0xFF3C9A3C);
        g.fill(sw - 3, y + 1, sw - 1, bottom - 1, 0xFF3C9A3C);
        g.fill(sw - 1, y + 3, sw, bottom - 3, 0xFF3C9A3C);
        g.fill(0, y, sw - 3, y + 2, 0xFF6CCB5F);
        g.fill(0, y + 2, sw - 2, y + 3, 0xFF4FB24A);
        g.fill(0, bottom - 2, sw - 3, bottom, 0xFF2A7A2A);
        g.blit(RenderPipelines.GUI_TEXTURED, GRASS, 4, y + 3, 0.0F, 0.0F, 10, 10, 10, 10);
        g.text(font, start, 17, y + 4, 0xFFFFFFFF, true);

        // Un seul bouton de tâche (la fenêtre) + l'horloge.
        int bx = sw + 4;
        Component name = Component.translatable("rec2.aisetup.title");
        // Task button is capped at 110px, and its title is cut to bw - 16 so it fits after the
        // 14px icon offset.
        int bw = Math.min(110, font.width(name) + 20);
        g.fill(bx, y + 2, bx + bw, bottom - 1, 0xFF16409A);
        g.fill(bx + 1, y + 3, bx + bw - 1, bottom - 2, 0xFF1E52B7);
        g.pose().pushMatrix();
        g.pose().translate(bx + 3, y + 4);
        g.pose().scale(SMALL / 2, SMALL / 2);
        g.blit(RenderPipelines.GUI_TEXTURED, ICON, 0, 0, 0.0F, 0.0F, 24, 24, 24, 24);
        g.pose().popMatrix();
        g.text(font, font.plainSubstrByWidth(name.getString(), bw - 16), bx + 14, y + 4, 0xFFFFFFFF, true);

        String clock = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));
        int cw = font.width(clock) + 12;
        int tx = width - cw - 14;
        g.fill(tx, y, width, bottom, 0xFF0F8BEC);
        g.fill(tx, y, width, y + 1, 0xFF4CB2FF);
        g.fill(tx, y, tx + 1, bottom, 0xFF0C59B9);
        g.fill(tx + 1, y, tx + 2, bottom, 0xFF3CA6F5);
        // Voyant clignotant de la zone de notification.
        int rx = trayX() + 4;
        g.fill(rx, y + 5, rx + 6, y + 11, 0xFF1B1B1B);
        // ticks / 10 % 2 switches colour every 10 ticks.
        g.fill(rx + 1, y + 6, rx + 5, y + 10, ticks / 10 % 2 == 0 ? 0xFFE02020 : 0xFF701010);
        g.text(font, clock, width - cw + 6, y + 4, 0xFFFFFFFF, true);
    }

    private void drawWindow(GuiGraphicsExtractor g, int mx, int my) {
        int x = wx;
        int y = wy;
        g.fill(x + 3, y + 3, x + ww + 3, y + wh + 3, 0x50000000); // ombre

        // Barre de titre en dégradé, ligne par ligne.
        int[] rows = {
            0xFF3D8BFF, 0xFF2C7DFA, 0xFF1E70F2, 0xFF0F62EA, 0xFF0A5AE6,
            0xFF0756E4, 0xFF0554E2, 0xFF0554E2, 0xFF0552DE,
            0xFF054FD8, 0xFF054CD2, 0xFF0548CB, 0xFF0444C4, 0xFF0340BC
        };
        for (int r = 0; r < rows.length; r++) {
            // One row per pixel of the 14 rows of TITLE_H; the first two rows are inset by 2px and
            // 1px on each side.
            int inset = r == 0 ? 2 : r == 1 ? 1 : 0; // coins arrondis
            g.fill(x + inset, y + r, x + ww - inset, y + r + 1, rows[r]);
        }

        g.pose().pushMatrix();
        g.pose().translate(x + 3, y + 1);
        g.pose().scale(0.5F, 0.5F);
        g.blit(RenderPipelines.GUI_TEXTURED, ICON, 0, 0, 0.0F, 0.0F, 24, 24, 24, 24);
        g.pose().popMatrix();
        g.text(font, Component.translatable("rec2.aisetup.title").withStyle(ChatFormatting.BOLD),
                x + 17, y + 3, 0xFFFFFFFF, true);

        int cx = x + ww - 14;
        int cy = y + 2;
        closeButton(g, cx, cy, over(mx, my, cx, cy, 11, 11));
        // The title bar cross goes through finish, just like Start and Skip.
        clickables.add(new Clickable(cx, cy, cx + 11, cy + 11, this::finish));

        // Cadre de la fenêtre, puis la face claire qui laisse 3px de cadre
        // à gauche, à droite et en bas ; au-dessus, les deux onglets.
        g.fill(x, y + TITLE_H, x + ww, y + wh, 0xFF0846D2);
        g.fill(x + 3, y + TITLE_H, x + ww - 3, y + wh - 3, FACE);
        int tabY = y + TITLE_H + 4;
        int tx = panelX();
        int activeX = 0;
        int activeW = 0;
        for (int i = 0; i < 2; i++) {
            boolean keysTab = i == 0;
            String name = I18n.get(keysTab ? "rec2.aisetup.tab.keys" : "rec2.aisetup.tab.guide");
            int tw = Math.round(font.width(name) * SMALL) + 12;
            // The keys tab is active exactly when guide is null; an inactive tab starts 2px lower,
            // and both end on the same line at tabY + 12.
            boolean active = keysTab == (guide == null);
            int top = active ? tabY : tabY + 2;
            g.fill(tx, top, tx + tw, tabY + 12, PANEL_BORDER);
            g.fill(tx + 1, top + 1, tx + tw - 1, tabY + 12, active ? PANEL : 0xFFF4F3EE);
            if (active) {
                g.fill(tx + 1, top, tx + tw - 1, top + 2, 0xFFFFC83C); // liseré
                g.fill(tx, top + 1, tx + tw, top + 2, 0xFFE68B2C);
                activeX = tx;
                activeW = tw;
            }
            small(g, Component.literal(name), tx + 6, top + 3, TEXT);
            Runnable open = keysTab
                    ? () -> openGuide(null)
                    : () -> openGuide(guide == null ? Service.CLAUDE : guide);
            clickables.add(new Clickable(tx, tabY, tx + tw, tabY + 12, open));
            // Overlaps by 1px so neighbouring tabs share a border column.
            tx += tw - 1;
        }
        // La face claire de l'onglet actif déborde du cadre
        int py = panelY() - 2;
        // py - y is TITLE_H + 16 - 2 = 28, and 26 more pixels are left at the bottom for the
        // buttons drawn at wy + wh - 20; with wh 212 the panel is 158 tall.
        int ph = wh - (py - y) - 26;
        g.fill(panelX(), py, panelX() + panelW(), py + ph, PANEL_BORDER);
        g.fill(panelX() + 1, py + 1, panelX() + panelW() - 1, py + ph - 1, PANEL);
        // Paints over the panel's top border under the active tab so that tab joins the panel.
        g.fill(activeX + 1, py, activeX + activeW - 1, py + 1, PANEL);
    }

    private void drawModels(GuiGraphicsExtractor g, int mx, int my) {
        int px = panelX();
        int fx = px + labelW() + 6;
        int fw = panelW() - labelW() - 14;
        int y = panelY() + 8;
        for (Service s : Service.values()) {
            small(g, Component.literal(I18n.get("rec2.pc.settings.label", s.label())), px + 6, y + 3, TEXT);
            g.fill(fx, y, fx + fw, y + 12, FIELD_BORDER);
            g.fill(fx + 1, y + 1, fx + fw - 1, y + 11, 0xFFFFFFFF);
            EditBox box = boxes.get(s);
            // Hint text shows only in an empty, unfocused field; the null check covers frames
            // drawn before init has built the boxes.
            if (box != null && box.getValue().isEmpty() && !box.isFocused()) {
                small(g, Component.literal(s.use()), fx + 3, y + 3, HINT);
            }
            y += ROW_H;
        }

        // Avis sur les données, plié dans la largeur du panneau.
        int ny = y + 4;
        int nw = panelW() - 12;
        List<FormattedCharSequence> lines = font.split(Component.translatable("rec2.aisetup.data_notice"),
                (int) ((nw - 16) / SMALL));
        infoIcon(g, px + 6, ny);
        for (int i = 0; i < lines.size(); i++) {
            smallSeq(g, lines.get(i), px + 20, ny + (int) (i * 9 * SMALL), 0xFF202020);
        }

        int by = wy + wh - 20;
        Component start = Component.translatable("rec2.aisetup.start");
        Component skip = Component.translatable("rec2.aisetup.skip");
        int sw = Math.round(font.width(start) * SMALL) + 16;
        // Buttons are right-aligned at 9px from the window edge, with Skip 4px to the left of
        // Start and at least 46px wide; both run finish.
        int kw = Math.max(46, Math.round(font.width(skip) * SMALL) + 16);
        int sx = wx + ww - 9 - sw;
        int kx = sx - 4 - kw;
        button(g, start, sx, by, sw, mx, my, this::finish);
        button(g, skip, kx, by, kw, mx, my, this::finish);
        // Lien vers le guide, à gauche des boutons.
        link(g, Component.translatable("rec2.aisetup.how"), panelX(), by + 4, mx, my,
                () -> openGuide(Service.CLAUDE));
    }

    private void drawGuide(GuiGraphicsExtractor g, int mx, int my) {
        int px = panelX();
        // Only called when guide is non-null, so guide is dereferenced freely below.
        int y = panelY() + 6;
        // Sélecteur de service : chaque onglet est son petit bouton.
        int bx = px + 6;
        for (Service s : Service.values()) {
            Component name = Component.literal(s.label());
            int bw = Math.round(font.width(name) * SMALL) + 12;
            boolean selected = s == guide;
            // The selected service is drawn as a pressed tab with no hit area; the other services
            // get clickable buttons that switch the guide.
            if (selected) {
                g.fill(bx, y, bx + bw, y + 13, 0xFF003C74);
                g.fill(bx + 1, y + 1, bx + bw - 1, y + 12, 0xFFE3E1D7);
                small(g, name.copy().withStyle(ChatFormatting.BOLD), bx + 6, y + 4, TEXT);
            } else {
                button(g, name, bx, y, bw, mx, my, () -> openGuide(s));
            }
            bx += bw + 3;
        }
        y += 19;
        small(g, Component.literal(guide.use()), px + 6, y, 0xFF404040);
        y += 11;

        int textW = panelW() - 30;
        for (int i = 1; i <= guide.steps; i++) {
            g.fill(px + 6, y, px + 15, y + 9, 0xFF2D63D3);
            small(g, Component.literal(Integer.toString(i)), px + 9, y + 2, 0xFFFFFFFF);
            List<FormattedCharSequence> lines = font.split(
                    Component.translatable("rec2.aisetup.guide." + guide.id + "." + i),
                    (int) (textW / SMALL));
            int ly = y + 2;
            for (FormattedCharSequence l : lines) {
                smallSeq(g, l, px + 20, ly, TEXT);
                ly += 6;
            }
            // Each step takes at least 11px. A single line ends at ly = y + 8, so it advances
            // 12px; two lines advance 18px.
            y = Math.max(y + 11, ly + 4);
        }

        // Ouvrir la page du service, ou revenir aux clés.
        int by = wy + wh - 20;
        Component open = Component.translatable("rec2.aisetup.open_page", guide.label());
        Component back = Component.translatable("rec2.aisetup.back_to_keys");
        int ow = Math.round(font.width(open) * SMALL) + 16;
        int kw = Math.round(font.width(back) * SMALL) + 16;
        int ox = wx + ww - 9 - ow;
        // The lambdas read guide when clicked, which is safe because hit areas are rebuilt on
        // every frame.
        button(g, open, ox, by, ow, mx, my, () -> openLink(guide.url));
        button(g, back, ox - 4 - kw, by, kw, mx, my, () -> openGuide(null));
    }

    /**
     * In-game Minecraft toast : a small panel anchored above the taskbar
     * clock, with a pointer down to the clock icon and a dismiss cross. It
     * auto-hides after a moment and closes on any click.
     */
    private void drawBalloon(GuiGraphicsExtractor g, int mx, int my) {
        int shown = ticks - 20;
        // ticks 0 to 19 delay the balloon, then it stays for BALLOON_TICKS ticks unless closed.
        if (balloonClosed || shown < 0 || shown > BALLOON_TICKS) return;

        int bw = Math.min(170, width / 2);
        List<FormattedCharSequence> body = font.split(
                Component.translatable("rec2.aisetup.toast.body"), (int) ((bw - 10) / SMALL));
        // 16px for the title row, 6.75px per body line and 14px for the link row; y leaves 7px
        // above the taskbar for the 6-row pointer.
        int bh = 16 + (int) (body.size() * 9 * SMALL) + 14;
        int x = width - bw - 4;
        int y = taskbarY() - bh - 7;
        g.fill(x, y, x + bw, y + bh, 0xFF000000);
        g.fill(x + 1, y + 1, x + bw - 1, y + bh - 1, 0xFFFFFFE1);
        // Added before the link and the cross, so those are tested first; a click anywhere on the
        // balloon still closes it because mouseClicked sets balloonClosed first.
        clickables.add(new Clickable(x, y, x + bw, y + bh, () -> balloonClosed = true));

        // Pointe du callout pointée sur l'horloge de la barre.
        int px = trayX() + 3;
        for (int i = 0; i < 6; i++) {
            // Each row starts 1px further right while the right edge stays at px + 7, with a black
            // outline and a 1px-narrower fill, forming a pointer that runs down-right toward the
            // tray.
            g.fill(px + i, y + bh - 1 + i, px + 7, y + bh + i, 0xFF000000);
            g.fill(px + i + 1, y + bh - 1 + i, px + 6, y + bh + i, 0xFFFFFFE1);
        }

        infoIcon(g, x + 4, y + 4);
        small(g, Component.translatable("rec2.aisetup.toast.title").withStyle(ChatFormatting.BOLD),
                x + 17, y + 6, TEXT);
        int ly = y + 17;
        for (FormattedCharSequence l : body) {
            smallSeq(g, l, x + 5, ly, 0xFF202020);
            ly += 6;
        }
        link(g, Component.translatable("rec2.aisetup.how"), x + 5, ly + 2, mx, my,
                () -> openGuide(Service.CLAUDE));

        // Croix de fermeture du balloon, coin haut-droit.
        int cx = x + bw - 10;
        boolean hover = over(mx, my, cx - 1, y + 3, 8, 8);
        for (int i = 0; i < 5; i++) {
            g.fill(cx + i, y + 4 + i, cx + i + 1, y + 5 + i, hover ? 0xFFDA3F26 : 0xFF606060);
            g.fill(cx + 4 - i, y + 4 + i, cx + 5 - i, y + 5 + i, hover ? 0xFFDA3F26 : 0xFF606060);
        }
        // Hit box is slightly larger than the 5x5 drawn cross.
        clickables.add(new Clickable(cx - 2, y + 2, cx + 7, y + 11, () -> balloonClosed = true));
    }

    /** Bouton de fenêtre : cadre arrondi, face claire, ombre en bas. */
    private void button(GuiGraphicsExtractor g, Component label, int bx, int by, int bw, int mx, int my, Runnable action) {
        // Buttons are always 14px tall; the label is centred using its scaled width.
        boolean hover = over(mx, my, bx, by, bw, 14);
        // Cadre aux coins arrondis, face, ombre en bas ; liserés au survol.
        g.fill(bx + 1, by, bx + bw - 1, by + 14, 0xFF003C74);
        g.fill(bx, by + 1, bx + bw, by + 13, 0xFF003C74);
        g.fill(bx + 1, by + 1, bx + bw - 1, by + 13, hover ? 0xFFFFF7E0 : 0xFFF6F5F0);
        g.fill(bx + 1, by + 11, bx + bw - 1, by + 13, 0xFFD6D0C5);
        if (hover) {
            g.fill(bx + 1, by + 1, bx + bw - 1, by + 2, 0xFFFFD27A);
            g.fill(bx + 1, by + 12, bx + bw - 1, by + 13, 0xFFE5A03C);
        }
        int tw = Math.round(font.width(label) * SMALL);
        small(g, label, bx + (bw - tw) / 2, by + 4, 0xFF000000);
        clickables.add(new Clickable(bx, by, bx + bw, by + 14, action));
    }

    /** Bouton de fermeture : cadre blanc arrondi, face rouge, croix dessinée. */
    private static void closeButton(GuiGraphicsExtractor g, int bx, int by, boolean hover) {
        // Fixed 11x11 size, matching the Clickable that drawWindow registers for it.
        g.fill(bx + 1, by, bx + 10, by + 11, 0xFFFFFFFF);
        g.fill(bx, by + 1, bx + 11, by + 10, 0xFFFFFFFF);
        g.fill(bx + 1, by + 1, bx + 10, by + 10, hover ? 0xFFF26B4E : 0xFFDA3F26);
        g.fill(bx + 1, by + 1, bx + 10, by + 2, hover ? 0xFFFF9C86 : 0xFFEE7A60);
        g.fill(bx + 1, by + 9, bx + 10, by + 10, 0xFFA82812);
        for (int i = 0; i < 5; i++) {
            g.fill(bx + 3 + i, by + 3 + i, bx + 4 + i, by + 4 + i, 0xFFFFFFFF);
            g.fill(bx + 7 - i, by + 3 + i, bx + 8 - i, by + 4 + i, 0xFFFFFFFF);
        }
    }

    /** Small info disc (blue circle, white i). */
    private static void infoIcon(GuiGraphicsExtractor g, int x, int y) {
        g.fill(x + 2, y, x + 8, y + 10, 0xFF2D63D3);
        g.fill(x, y + 2, x + 10, y + 8, 0xFF2D63D3);
        g.fill(x + 1, y + 1, x + 9, y + 9, 0xFF2D63D3);
        g.fill(x + 4, y + 2, x + 6, y + 3, 0xFFFFFFFF);
        g.fill(x + 4, y + 4, x + 6, y + 8, 0xFFFFFFFF);
    }

    private void link(GuiGraphicsExtractor g, Component label, int x, int y, int mx, int my, Runnable action) {
        int w = Math.round(font.width(label) * SMALL);
        int h = Math.round(9 * SMALL);
        boolean hover = over(mx, my, x, y, w, h);
        small(g, hover ? label.copy().withStyle(ChatFormatting.UNDERLINE) : label, x, y, LINK);
        // Hit area extends 1px above and below the scaled text height of round(6.75) = 7.
        clickables.add(new Clickable(x, y - 1, x + w, y + h + 1, action));
    }

    private static boolean over(double mx, double my, int x, int y, int w, int h) {
        // Half-open bounds, like Clickable.contains.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private void small(GuiGraphicsExtractor g, Component text, int x, int y, int color) {
        smallSeq(g, text.getVisualOrderText(), x, y, color);
    }

    private void smallSeq(GuiGraphicsExtractor g, FormattedCharSequence text, int x, int y, int color) {
        g.pose().pushMatrix();
        // Scales around (x, y) so the position stays in screen pixels while the glyphs shrink; the
        // text is drawn without shadow.
        g.pose().translate(x, y);
        g.pose().scale(SMALL, SMALL);
        g.text(font, text, 0, 0, color, false);
        g.pose().popMatrix();
    }
}
