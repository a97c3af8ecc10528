package fr.valrivio.rec2.client.pc;

import fr.valrivio.rec2.client.assistant.AiClient;
import fr.valrivio.rec2.client.assistant.AssistantConfig;
import fr.valrivio.rec2.client.assistant.GameLanguage;
import fr.valrivio.rec2.client.assistant.VoiceInput;
import fr.valrivio.rec2.client.assistant.VoiceOutput;
import fr.valrivio.rec2.client.devices.DeviceChoice;
import fr.valrivio.rec2.client.devices.Devices;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

/**
 * The settings window of the desktop. It edits the assistant's
 * AssistantConfig on two tabs, <b>IA</b> (provider, model, keys and the
 * consent toggles) and <b>Voix</b> (microphone, transcription, text to speech
 * voice and the Fish Audio voice). Controls can be located by their label or
 * translation key, so a cursor can be moved onto exactly them.
 */
public class SettingsWindow {
    static final Identifier ICON = Identifier.fromNamespaceAndPath("rec2", "textures/gui/pc/settings.png");
    static final int W = 214;
    static final int H = 162;

    private static final int TITLE_H = 14;
    private static final int ROW_H = 13;
    private static final int LABEL_W = 74;
    private static final int FIELD_H = 11;

    private static final int FACE = 0xFFECE9D8;
    private static final int PANEL = 0xFFFCFCFE;
    private static final int PANEL_BORDER = 0xFF919B9C;
    private static final int FIELD_BORDER = 0xFF7F9DB9;
    private static final int TEXT = 0xFF000000;
    private static final int HINT = 0xFF9A9A9A;
    private static final int SELECTION = 0xFF316AC5;

    /** The two tabs of the window — the IA, and the voice. */
    private enum Tab { IA, VOIX }

    private final AssistantConfig config = AssistantConfig.get();
    private final List<Control> controls = new ArrayList<>();
    int x;
    int y;
    boolean moved;
    boolean dragging;
    /** Leftover sub-pixel drag. */
    private double dragRestX, dragRestY;
    private Tab tab = Tab.IA;
    /** The field receiving typed characters, or {@code null}. */
    private Control focused;
    /** The dropdown currently unfolded, or {@code null}. */
    private Combo openCombo;

    private String status = "";
    private int statusColor = 0xFF404040;

    /**
     * One editable row: a visible label, a small widget, and the tab it lives on.
     * Widget coordinates are logical, each widget is {@link #FIELD_H} tall, and
     * its text is drawn at the {@link #SMALL} scale.
     */
    private abstract class Control {
        final Tab onTab;
        final String label;
        final String key;
        final BooleanSupplier visible;
        /**
         * These are only set by draw(). Until the first frame they are 0, and while hidden they
         * keep the last drawn rect, so every hit test also checks shown().
         */
        int cx, cy, cw; // drawn rect, refreshed each frame by draw()

        Control(Tab onTab, String label, BooleanSupplier visible) {
            this.onTab = onTab;
            this.label = label;
            // A label missing from LABEL_KEYS becomes its own key, and I18n then shows that raw
            // text.
            this.key = LABEL_KEYS.getOrDefault(label, label);
            this.visible = visible;
        }

        /** The control's displayed (translated) text. */
        String text() {
            return I18n.get(key);
        }

        /** Whether a label, translation key or displayed name names this control. */
        boolean matches(String name) {
            // The cursor may name a control by its internal label, its translation key or its text
            // in the current language.
            return label.equals(name) || key.equals(name) || text().equals(name);
        }

        boolean shown() {
            return onTab == tab && visible.getAsBoolean();
        }

        boolean contains(double mx, double my) {
            return mx >= cx && mx < cx + cw && my >= cy && my < cy + FIELD_H;
        }

        abstract void draw(GuiGraphicsExtractor g, Font font, double mx, double my);

        abstract void click(double mx, double my);
    }

    /** A single-line text box. */
    private final class Field extends Control {
        final Supplier<String> get;
        final Consumer<String> set;
        final Supplier<String> hint;
        final boolean secret;
        final int max;

        Field(Tab onTab, String label, BooleanSupplier visible, Supplier<String> get, Consumer<String> set,
              Supplier<String> hint, boolean secret, int max) {
            super(onTab, label, visible);
            this.get = get;
            this.set = set;
            this.hint = hint;
            this.secret = secret;
            this.max = max;
        }

        @Override
        void draw(GuiGraphicsExtractor g, Font font, double mx, double my) {
            g.fill(cx, cy, cx + cw, cy + FIELD_H, FIELD_BORDER);
            g.fill(cx + 1, cy + 1, cx + cw - 1, cy + FIELD_H - 1, 0xFFFFFFFF);

            String value = get.get();
            boolean focus = focused == this;
            int inner = cw - 5;
            if (value.isEmpty() && !focus) {
                drawSmall(g, font, clip(font, hint.get(), inner, false), cx + 2, cy + 2, HINT);
                return;
            }
            String shown = secret ? mask(value) : value;
            // Two pixels less than the hint, which leaves room for the caret after the text.
            String visible = clip(font, shown, inner - 2, true); // typed text scrolls, the end follows
            drawSmall(g, font, visible, cx + 2, cy + 2, TEXT);
            // The caret blinks with a 1 s period: on for 500 ms, off for 500 ms.
            if (focus && (Util.getMillis() / 500) % 2 == 0) {
                int caret = cx + 2 + Math.round(font.width(visible) * SMALL);
                g.fill(caret, cy + 2, caret + 1, cy + FIELD_H - 2, TEXT);
            }
        }

        @Override
        void click(double mx, double my) {
            focused = this;
            openCombo = null;
        }

        /** Appends text without line breaks or tabs, cut to the field's maximum length. */
        void type(String s) {
            // Line breaks and tabs are removed, so a pasted multi-line key stays on one line. The
            // cut keeps the first max characters, so text beyond the limit is lost.
            String value = get.get() + s.replaceAll("[\\r\\n\\t]", "");
            set.accept(value.length() > max ? value.substring(0, max) : value);
        }

        void backspace() {
            String value = get.get();
            if (!value.isEmpty()) set.accept(value.substring(0, value.length() - 1));
        }
    }

    /** A dropdown: the closed box draws in place, the open list floats on top. */
    private final class Combo extends Control {
        final Supplier<String[]> options;
        final Supplier<Integer> selected;
        final Consumer<Integer> select;

        Combo(Tab onTab, String label, BooleanSupplier visible, Supplier<String[]> options,
              Supplier<Integer> selected, Consumer<Integer> select) {
            super(onTab, label, visible);
            this.options = options;
            this.selected = selected;
            this.select = select;
        }

        @Override
        void draw(GuiGraphicsExtractor g, Font font, double mx, double my) {
            g.fill(cx, cy, cx + cw, cy + FIELD_H, FIELD_BORDER);
            g.fill(cx + 1, cy + 1, cx + cw - 1, cy + FIELD_H - 1, 0xFFFFFFFF);
            // The selected index must be within the options array. It comes from ordinal() on the
            // same values() array that built the labels, so the order of labels and indices stays
            // matched.
            drawSmall(g, font, clip(font, options.get()[selected.get()], cw - 16, false), cx + 2, cy + 2, TEXT);
            // The drop button at the right end of the box.
            drawArrowButton(g, cx + cw - 10, cy + 1, contains(mx, my));
        }

        /** The unfolded list, drawn over the settings so it may cover the rows below. */
        void drawList(GuiGraphicsExtractor g, Font font, double mx, double my) {
            String[] all = options.get();
            int top = cy + FIELD_H;
            int itemH = 9;
            g.fill(cx, top, cx + cw, top + all.length * itemH + 2, 0xFF000000);
            g.fill(cx + 1, top + 1, cx + cw - 1, top + all.length * itemH + 1, 0xFFFFFFFF);
            for (int i = 0; i < all.length; i++) {
                int iy = top + 1 + i * itemH;
                boolean hover = mx >= cx && mx < cx + cw && my >= iy && my < iy + itemH;
                if (hover) g.fill(cx + 1, iy, cx + cw - 1, iy + itemH, SELECTION);
                drawSmall(g, font, clip(font, all[i], cw - 6, false), cx + 3, iy + 1, hover ? 0xFFFFFFFF : TEXT);
            }
        }

        /** The list entry under a window point, or -1. */
        int itemAt(double mx, double my) {
            int top = cy + FIELD_H + 1;
            // floor makes points above the list negative, so they are rejected. The 9 px step and
            // the +1 border must match itemH and top in drawList.
            int i = (int) Math.floor((my - top) / 9.0);
            if (mx < cx || mx >= cx + cw || my < top || i < 0 || i >= options.get().length) return -1;
            return i;
        }

        @Override
        void click(double mx, double my) {
            focused = null;
            // Clicking the box toggles its list, and opening it takes the focus away from any
            // field.
            openCombo = openCombo == this ? null : this;
        }
    }

    /** A checkbox with a yes/no label. */
    private final class Check extends Control {
        final Supplier<Boolean> get;
        final Consumer<Boolean> set;

        Check(Tab onTab, String label, Supplier<Boolean> get, Consumer<Boolean> set) {
            super(onTab, label, () -> true);
            this.get = get;
            this.set = set;
        }

        @Override
        boolean contains(double mx, double my) {
            // The box and its yes/no label toggle together.
            return mx >= cx && mx < cx + 40 && my >= cy && my < cy + FIELD_H;
        }

        @Override
        void draw(GuiGraphicsExtractor g, Font font, double mx, double my) {
            int bx = cx;
            int by = cy + 1;
            g.fill(bx, by, bx + 9, by + 9, 0xFF1C5180);
            g.fill(bx + 1, by + 1, bx + 8, by + 8, contains(mx, my) ? 0xFFFFF0CF : 0xFFF4F4F0);
            if (get.get()) { // the tick mark
                int[][] tick = {{2, 4}, {3, 5}, {4, 6}, {5, 5}, {6, 4}, {7, 3}};
                for (int[] p : tick) g.fill(bx + p[0], by + p[1], bx + p[0] + 1, by + p[1] + 2, 0xFF21A121);
            }
            drawSmall(g, font, I18n.get(get.get() ? "rec2.pc.settings.yes" : "rec2.pc.settings.no"), bx + 13, cy + 2, TEXT);
        }

        @Override
        void click(double mx, double my) {
            focused = null;
            openCombo = null;
            set.accept(!get.get());
            // Checkboxes save at once. Field edits are only stored on Enter, tab switch, OK, Test
            // or close.
            config.save();
        }
    }

    public SettingsWindow() {
        AssistantConfig.Provider[] providers = AssistantConfig.Provider.values();
        controls.add(new Combo(Tab.IA, "Intelligence", () -> true, () -> labels(providers),
                () -> config.provider.ordinal(), i -> {
            config.provider = providers[i];
            config.save();
        }));
        controls.add(new Field(Tab.IA, "Modèle", () -> true,
                () -> config.models.getOrDefault(config.provider, ""),
                v -> config.models.put(config.provider, v),
                () -> config.provider.defaultModel.isEmpty()
                        ? I18n.get("rec2.pc.settings.model_hint")
                        : I18n.get("rec2.pc.settings.default_suffix", config.provider.defaultModel),
                false, 100));
        controls.add(new Field(Tab.IA, "Clé d'API", () -> true,
                () -> config.apiKeys.getOrDefault(config.provider, ""),
                v -> config.apiKeys.put(config.provider, v),
                () -> config.provider == AssistantConfig.Provider.COMPATIBLE
                        ? I18n.get("rec2.pc.settings.optional_ollama")
                        : I18n.get("rec2.pc.settings.paste_hint"),
                true, 300));
        // A separate OpenAI key for the face, asked for when another provider does the chat.
        controls.add(new Field(Tab.IA, "Clé OpenAI (visage)", () -> config.provider != AssistantConfig.Provider.OPENAI,
                () -> config.apiKeys.getOrDefault(AssistantConfig.Provider.OPENAI, ""),
                v -> config.apiKeys.put(AssistantConfig.Provider.OPENAI, v),
                () -> I18n.get("rec2.pc.settings.openai_face_hint"), true, 300));
        controls.add(new Field(Tab.IA, "Adresse", () -> config.provider == AssistantConfig.Provider.COMPATIBLE,
                () -> config.compatibleBaseUrl, v -> config.compatibleBaseUrl = v,
                () -> "https://openrouter.ai/api/v1", false, 200));
        // Consent toggles.
        controls.add(new Check(Tab.IA, "Capture d'écran", () -> config.sendScreenshot,
                v -> config.sendScreenshot = v));
        controls.add(new Check(Tab.IA, "Écouter le chat", () -> config.listenToChat,
                v -> config.listenToChat = v));

        // Microphones come from the device probe once it is ready; the first
        // row stands for no microphone at all.
        controls.add(new Combo(Tab.VOIX, "Micro", () -> true, () -> microphones().toArray(String[]::new),
                () -> {
                    // microphones() always contains the current choice, so indexOf should find it;
                    // the max guards against -1 anyway.
                    int i = microphones().indexOf(currentMicrophone());
                    return Math.max(0, i);
                },
                i -> {
                    List<String> mics = microphones();
                    // Row 0 is saved as an empty string, which currentMicrophone() reads back as
                    // no microphone. The camera choice is passed through unchanged.
                    String mic = i == 0 ? "" : mics.get(i);
                    DeviceChoice.save(DeviceChoice.camera(), mic);
                }));
        AssistantConfig.Stt[] stts = AssistantConfig.Stt.values();
        controls.add(new Combo(Tab.VOIX, "Transcription", () -> true, () -> {
            String[] l = new String[stts.length];
            for (int i = 0; i < stts.length; i++) {
                // The AUTO row shows which engine it would pick right now, so its text can change
                // as the config changes.
                l[i] = stts[i] == AssistantConfig.Stt.AUTO
                        ? I18n.get("rec2.pc.settings.auto", VoiceInput.resolve(config).label())
                        : stts[i].label();
            }
            return l;
        }, () -> config.stt.ordinal(), i -> {
            config.stt = stts[i];
            config.save();
        }));
        AssistantConfig.Tts[] ttss = AssistantConfig.Tts.values();
        controls.add(new Combo(Tab.VOIX, "Voix", () -> true, () -> {
            String[] l = new String[ttss.length];
            for (int i = 0; i < ttss.length; i++) l[i] = ttss[i].label();
            return l;
        }, () -> config.tts.ordinal(), i -> {
            config.tts = ttss[i];
            config.save();
        }));
        controls.add(new Field(Tab.VOIX, "Clé Fish Audio", () -> config.tts == AssistantConfig.Tts.FISH,
                () -> config.fishApiKey, v -> config.fishApiKey = v,
                () -> I18n.get("rec2.pc.settings.paste_hint"), true, 300));
        controls.add(new Field(Tab.VOIX, "ID de la voix", () -> config.tts == AssistantConfig.Tts.FISH,
                () -> config.fishVoiceId, v -> config.fishVoiceId = v,
                () -> I18n.get("rec2.pc.settings.default_voice"), false, 100));
        // Compatible transcription uses the compatible provider's key.
        controls.add(new Field(Tab.VOIX, "Clé Groq/compat.", () -> config.stt == AssistantConfig.Stt.COMPATIBLE,
                () -> config.apiKeys.getOrDefault(AssistantConfig.Provider.COMPATIBLE, ""),
                v -> config.apiKeys.put(AssistantConfig.Provider.COMPATIBLE, v),
                () -> I18n.get("rec2.pc.settings.paste_hint"), true, 300));
    }

    /** Control label -> its translation key (cursor-control targets by name). */
    private static final Map<String, String> LABEL_KEYS = Map.ofEntries(
            Map.entry("Intelligence", "rec2.pc.settings.provider"),
            Map.entry("Modèle", "rec2.pc.settings.model"),
            Map.entry("Clé d'API", "rec2.pc.settings.api_key"),
            Map.entry("Clé OpenAI (visage)", "rec2.pc.settings.openai_face"),
            Map.entry("Adresse", "rec2.pc.settings.base_url"),
            Map.entry("Capture d'écran", "rec2.pc.settings.screenshot"),
            Map.entry("Écouter le chat", "rec2.pc.settings.listen_chat"),
            Map.entry("Micro", "rec2.pc.settings.mic"),
            Map.entry("Transcription", "rec2.pc.settings.stt"),
            Map.entry("Voix", "rec2.pc.settings.voice"),
            Map.entry("Clé Fish Audio", "rec2.pc.settings.fish_key"),
            Map.entry("ID de la voix", "rec2.pc.settings.voice_id"),
            Map.entry("Clé Groq/compat.", "rec2.pc.settings.groq_key"));

    /** Scale of the small widget text; drawing, clipping and text widths all use it. */
    private static final float SMALL = 0.75F;

    private static String noMic() {
        return I18n.get("rec2.pc.settings.no_mic");
    }

    /** The microphone rows: "no microphone" first, then what's installed. */
    private static List<String> microphones() {
        List<String> list = new ArrayList<>();
        list.add(noMic());
        Devices.Found found = Devices.resultIfReady();
        // Before the device probe has finished, only the no-microphone row and the remembered
        // choice are listed.
        if (found != null) list.addAll(found.microphones());
        // A remembered microphone that is not currently found must stay
        // choosable rather than silently reverting to none.
        String current = currentMicrophone();
        // Appended last, so its index stays stable regardless of which devices are found.
        if (!list.contains(current)) list.add(current);
        return list;
    }

    private static String currentMicrophone() {
        String mic = DeviceChoice.microphone();
        // Both null and empty mean no microphone, shown as the localized no-microphone text.
        return mic == null || mic.isEmpty() ? noMic() : mic;
    }

    private static String[] labels(AssistantConfig.Provider[] providers) {
        String[] l = new String[providers.length];
        for (int i = 0; i < providers.length; i++) l[i] = providers[i].label();
        return l;
    }

    void center(int canvasW, int taskbarY) {
        if (!moved) {
            // The layout position is only recomputed while the user has not moved the window;
            // clamp still runs every time, in case the canvas shrank.
            x = (canvasW - W) / 2 + 12;
            y = (taskbarY - H) / 2 + 4;
        }
        clamp(canvasW, taskbarY);
    }

    void clamp(int canvasW, int taskbarY) {
        // On a canvas wider than W, the window stays fully inside. On a narrower one, the range
        // flips to [canvasW - W, 0], so the window may hang off the left edge but never starts
        // right of 0.
        x = Mth.clamp(x, Math.min(0, canvasW - W), Math.max(0, canvasW - W));
        // The vertical limit keeps at least the title bar above the taskbar, so the window can
        // always be grabbed again.
        y = Mth.clamp(y, 0, Math.max(0, taskbarY - TITLE_H));
    }

    boolean contains(double mx, double my) {
        // The list of an open dropdown can extend below the window's body and still counts as
        // inside.
        return (mx >= x && mx < x + W && my >= y && my < y + H)
                || (openCombo != null && openCombo.itemAt(mx, my) >= 0); // an open list floats above the body
    }

    boolean overTitleBar(double mx, double my) {
        // The right 16 px of the title bar are left to the close button, so pressing there does
        // not start a drag.
        return mx >= x && mx < x + W - 16 && my >= y && my < y + TITLE_H;
    }

    boolean overClose(double mx, double my) {
        int bx = x + W - 14;
        int by = y + 2;
        return mx >= bx && mx < bx + 11 && my >= by && my < by + 11;
    }

    void drag(double dx, double dy, int canvasW, int taskbarY) {
        dragRestX += dx;
        dragRestY += dy;
        // Only whole pixels move the window, and the fraction carries over to the next call. Two
        // drags of 0.6 add up to 1.2: the window moves 1 and 0.2 is kept. The int cast truncates
        // toward zero, so negative drags keep a negative remainder the same way.
        int mx = (int) dragRestX;
        int my = (int) dragRestY;
        x += mx;
        y += my;
        dragRestX -= mx;
        dragRestY -= my;
        // Once the window has been dragged, center() no longer repositions it.
        moved = true;
        clamp(canvasW, taskbarY);
    }

    /** Drops the focus and the open list, then saves the config. */
    void close() {
        focused = null;
        openCombo = null;
        config.save();
    }

    void draw(GuiGraphicsExtractor g, Font font, double mx, double my) {
        g.fill(x + 3, y + 3, x + W + 3, y + H + 3, 0x50000000);
        // The blue title gradient, one color per row.
        int[] rows = {0xFF3D8BFF, 0xFF2C7DFA, 0xFF1E70F2, 0xFF0F62EA, 0xFF0A5AE6, 0xFF0756E4, 0xFF0554E2, 0xFF0554E2,
                0xFF0552DE, 0xFF054FD8, 0xFF054CD2, 0xFF0548CB, 0xFF0444C4, 0xFF0340BC};
        for (int r = 0; r < TITLE_H; r++) {
            int inset = r == 0 ? 2 : r == 1 ? 1 : 0;
            g.fill(x + inset, y + r, x + W - inset, y + r + 1, rows[r]);
        }
        g.pose().pushMatrix();
        g.pose().translate(x + 3, y + 1);
        g.pose().scale(0.5F, 0.5F);
        g.blit(RenderPipelines.GUI_TEXTURED, ICON, 0, 0, 0.0F, 0.0F, 24, 24, 24, 24);
        g.pose().popMatrix();
        g.text(font, Component.translatable("rec2.pc.settings").withStyle(ChatFormatting.BOLD), x + 17, y + 3, 0xFFFFFFFF, true);
        drawCloseButton(g, x + W - 14, y + 2, overClose(mx, my));

        // The body: the blue frame, the face, the tabs and the active tab's page.
        g.fill(x, y + TITLE_H, x + W, y + H, 0xFF0846D2);
        int ix = x + 3;
        int iy = y + TITLE_H;
        int iw = W - 6;
        int ih = H - TITLE_H - 3;
        g.fill(ix, iy, ix + iw, iy + ih, FACE);

        int tabY = iy + 4;
        int tx = ix + 5;
        for (Tab t : Tab.values()) {
            String name = tabName(t);
            int tw = Math.round(font.width(name) * SMALL) + 12;
            boolean active = t == tab;
            int top = active ? tabY : tabY + 2; // the inactive tab sits lower
            g.fill(tx, top, tx + tw, tabY + 12, PANEL_BORDER);
            g.fill(tx + 1, top + 1, tx + tw - 1, tabY + 12, active ? 0xFFFCFCFE : 0xFFF4F3EE);
            if (active) { // the active tab's top catches the light
                g.fill(tx + 1, top, tx + tw - 1, top + 2, 0xFFFFC83C);
                g.fill(tx, top + 1, tx + tw, top + 2, 0xFFE68B2C);
            }
            drawSmall(g, font, name, tx + 6, top + 3, TEXT);
            tx += tw - 1;
        }

        int px = ix + 5;
        int py = tabY + 12;
        int pw = iw - 10;
        // 44 px are left below the page for the status line and the buttons.
        int ph = ih - 44; // leaves the status row and buttons room below
        g.fill(px, py, px + pw, py + ph, PANEL_BORDER);
        g.fill(px + 1, py + 1, px + pw - 1, py + ph - 1, PANEL);
        // The active tab melts into the page: the page's top border is erased under it.
        int ax = ix + 5;
        for (Tab t : Tab.values()) {
            int tw = Math.round(font.width(tabName(t)) * SMALL) + 12;
            if (t == tab) g.fill(ax + 1, py, ax + tw - 1, py + 1, PANEL);
            ax += tw - 1;
        }

        // Rows: labels on the left, controls starting at one common x.
        int rowY = py + 6;
        for (Control c : controls) {
            if (!c.shown()) continue;
            // Positions are assigned only to shown controls, in order, so hidden rows collapse and
            // the rows below move up.
            c.cx = px + LABEL_W;
            c.cy = rowY;
            c.cw = pw - LABEL_W - 6;
            drawSmall(g, font, I18n.get("rec2.pc.settings.label", c.text()), px + 6, rowY + 2, TEXT);
            c.draw(g, font, mx, my);
            rowY += ROW_H;
        }

        // The status line and the two buttons under the box.
        int by = iy + ih - 17;
        drawSmall(g, font, clip(font, status, iw - 12, false), ix + 6, by - 9, statusColor);
        drawButton(g, font, I18n.get("rec2.pc.settings.test"), testButtonX(), by, 46, mx, my);
        drawButton(g, font, I18n.get("rec2.pc.settings.ok"), okButtonX(), by, 46, mx, my);

        // The open dropdown last, so it floats over the controls beneath it.
        if (openCombo != null && openCombo.shown()) openCombo.drawList(g, font, mx, my);
    }

    private static String tabName(Tab t) {
        return I18n.get(t == Tab.IA ? "rec2.pc.settings.tab_ai" : "rec2.pc.settings.tab_voice");
    }

    // -- the two buttons' positions, shared by drawing and the cursor --

    private int buttonsY() {
        return y + H - 3 - 17;
    }

    private int okButtonX() {
        return x + W - 3 - 6 - 46;
    }

    private int testButtonX() {
        return okButtonX() - 50;
    }

    private static boolean over(double mx, double my, int bx, int by, int bw, int bh) {
        return mx >= bx && mx < bx + bw && my >= by && my < by + bh;
    }

    private void drawButton(GuiGraphicsExtractor g, Font font, String label, int bx, int by, int bw, double mx, double my) {
        boolean hover = over(mx, my, bx, by, bw, 14);
        g.fill(bx + 1, by, bx + bw - 1, by + 14, 0xFF003C74);
        g.fill(bx, by + 1, bx + bw, by + 13, 0xFF003C74);
        g.fill(bx + 1, by + 1, bx + bw - 1, by + 13, hover ? 0xFFFFF7E0 : 0xFFF6F5F0);
        g.fill(bx + 1, by + 11, bx + bw - 1, by + 13, 0xFFD6D0C5);
        if (hover) {
            g.fill(bx + 1, by + 1, bx + bw - 1, by + 2, 0xFFFFD27A);
            g.fill(bx + 1, by + 12, bx + bw - 1, by + 13, 0xFFE5A03C);
        }
        int tw = Math.round(font.width(label) * SMALL);
        drawSmall(g, font, label, bx + (bw - tw) / 2, by + 4, TEXT);
    }

    private static void drawArrowButton(GuiGraphicsExtractor g, int bx, int by, boolean hover) {
        g.fill(bx, by, bx + 9, by + 9, hover ? 0xFF5E8DEB : 0xFF3F6FD8);
        g.fill(bx, by, bx + 9, by + 1, 0xFFB4CCF6);
        g.fill(bx + 2, by + 3, bx + 7, by + 4, 0xFFFFFFFF); // the chevron
        g.fill(bx + 3, by + 4, bx + 6, by + 5, 0xFFFFFFFF);
        g.fill(bx + 4, by + 5, bx + 5, by + 6, 0xFFFFFFFF);
    }

    private static void drawCloseButton(GuiGraphicsExtractor g, int bx, int by, boolean hover) {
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

    /** Draws text at the small widget scale. */
    private static void drawSmall(GuiGraphicsExtractor g, Font font, String text, int tx, int ty, int color) {
        g.pose().pushMatrix();
        g.pose().translate(tx, ty);
        g.pose().scale(SMALL, SMALL);
        g.text(font, text, 0, 0, color, false);
        g.pose().popMatrix();
    }

    /** Clips a string to a widget cell — the start, or (for typed text) the tail. */
    private static String clip(Font font, String text, int width, boolean tail) {
        // The width is in scaled pixels, but font widths are unscaled, so the limit is divided by
        // SMALL. For example, a 100 px cell allows 133 unscaled units of text.
        int max = (int) (width / SMALL);
        if (font.width(text) <= max) return text;
        if (tail) {
            String t = text;
            while (!t.isEmpty() && font.width("…" + t) > max) t = t.substring(1);
            return "…" + t;
        }
        String t = text;
        while (!t.isEmpty() && font.width(t + "…") > max) t = t.substring(0, t.length() - 1);
        return t + "…";
    }

    private static String mask(String key) {
        // Keys of four characters or fewer are fully hidden, so no character of a short key is
        // shown.
        if (key.length() <= 4) return "*".repeat(key.length());
        // At most 16 stars stand for the hidden part, and the last four characters stay readable.
        // A 40-character key shows 16 stars plus its last 4; a 7-character key shows 3 stars plus
        // its last 4.
        return "*".repeat(Math.min(16, key.length() - 4)) + key.substring(key.length() - 4);
    }

    /** Mouse press inside the window; true when consumed. */
    boolean click(double mx, double my) {
        // An open dropdown comes first: a pick applies it, any click closes it.
        if (openCombo != null && openCombo.shown()) {
            // The list is closed before the pick is applied, so select sees no open dropdown. A
            // click that misses the list closes it and then goes on to be handled as a normal
            // click below.
            int item = openCombo.itemAt(mx, my);
            Combo combo = openCombo;
            openCombo = null;
            if (item >= 0) {
                combo.select.accept(item);
                return true;
            }
            // This returns before the control loop runs. Without it, the box's own click() would
            // toggle the list straight back open.
            if (combo.contains(mx, my)) return true; // on the box itself: fold the list
        }
        // This tab geometry must stay identical to draw(): ix + 5, iy + 4, each width being the
        // text width times SMALL plus 12, with tabs overlapping by 1 px.
        int tx = x + 3 + 5;
        int tabY = y + TITLE_H + 4;
        Font font = Minecraft.getInstance().font;
        for (Tab t : Tab.values()) {
            int tw = Math.round(font.width(tabName(t)) * SMALL) + 12;
            if (over(mx, my, tx, tabY, tw, 12)) {
                tab = t;
                focused = null;
                // Switching tabs is one of the points where pending field edits are written out.
                config.save();
                return true;
            }
            tx += tw - 1;
        }
        for (Control c : controls) {
            if (c.shown() && c.contains(mx, my)) {
                c.click(mx, my);
                // A click on a text field gives it focus but reports the click as not consumed;
                // every other control consumes its click.
                return !(c instanceof Field); // a text field click is not consumed
            }
        }
        // OK only saves here. Closing the window is left to the caller, through okClicked().
        if (over(mx, my, okButtonX(), buttonsY(), 46, 14)) {
            config.save();
            return true;
        }
        if (over(mx, my, testButtonX(), buttonsY(), 46, 14)) {
            test();
            return true;
        }
        // A click on empty window space drops the text focus.
        focused = null;
        return false;
    }

    /** True if the click landed on OK (so the desktop can close the window). */
    boolean okClicked(double mx, double my) {
        return over(mx, my, okButtonX(), buttonsY(), 46, 14);
    }

    /** A key while a field is focused; true when consumed. */
    boolean keyPressed(KeyEvent event) {
        // Focus left on a field that is now hidden (another tab, or its visibility condition
        // turned false) receives no keys.
        if (!(focused instanceof Field field) || !field.shown()) return false;
        if (event.isPaste()) {
            field.type(Minecraft.getInstance().keyboardHandler.getClipboard());
            return true;
        }
        if (event.isSelectAll()) {
            // Select-all clears the field's value outright rather than selecting the text.
            field.set.accept("");
            return true;
        }
        if (event.key() == 42) {
            field.backspace();
            return true;
        }
        if (event.isConfirmation() || event.key() == 43) {
            // Enter moves on to the next field.
            config.save();
            // After the last shown field, nextField returns null and the focus is cleared.
            focused = nextField(field);
            return true;
        }
        // Escape is the only unhandled key passed on, so it can still close the screen; every
        // other key is swallowed while a field is focused.
        return !event.isEscape(); // other editing keys never leak to the world
    }

    /** Tab order: the next shown field on the page. */
    private Control nextField(Field from) {
        boolean after = false;
        for (Control c : controls) {
            // shown() limits the search to fields on the current tab whose condition holds, in the
            // order they were added in the constructor.
            if (after && c instanceof Field && c.shown()) return c;
            if (c == from) after = true;
        }
        return null;
    }

    /** A character while a field is focused; true when consumed. */
    boolean charTyped(CharacterEvent event) {
        // Characters that are not allowed in chat are refused and passed on to the caller.
        if (!(focused instanceof Field field) || !field.shown() || !event.isAllowedChatCharacter()) return false;
        field.type(event.codepointAsString());
        return true;
    }

    /** The 'Test': the page's checks. IA tests the connection; Voix speaks. */
    private void test() {
        config.save();
        focused = null;
        if (tab == Tab.VOIX) {
            if (config.tts == AssistantConfig.Tts.OFF) {
                setStatus(I18n.get("rec2.pc.settings.voice_off"), 0xFF404040);
                return;
            }
            setStatus(I18n.get("rec2.pc.settings.voice_testing"), 0xFF404040);
            VoiceOutput.speak(config, I18n.get("rec2.assistant.settings.voice_test_line"), error -> Minecraft.getInstance()
                    .execute(() -> setStatus(I18n.get("rec2.pc.settings.voice_error", error), 0xFFC00000)));
            return; // the voice speaks for itself: no on-screen echo of the spoken line
        }
        if (!config.isReady()) {
            setStatus(I18n.get("rec2.pc.settings.missing_key"), 0xFFC00000);
            return;
        }
        setStatus(I18n.get("rec2.pc.settings.connecting", config.model()), 0xFF404040);
        // The test reply must come back in the game's language.
        AiClient.ask(config, "Reply in one short sentence. Always reply in " + GameLanguage.name() + ".",
                        List.of(new AiClient.Turn(true, "Say hi to the player.", null)))
                .whenComplete((answer, error) -> Minecraft.getInstance().execute(() -> {
                    if (error != null) {
                        // Errors from the future usually arrive wrapped, so the cause's message is
                        // the one shown when there is one.
                        Throwable cause = error.getCause() != null ? error.getCause() : error;
                        setStatus(I18n.get("rec2.pc.settings.failed", cause.getMessage()), 0xFFC00000);
                    } else {
                        setStatus(I18n.get("rec2.pc.settings.quote", answer), 0xFF1A7A1A);
                    }
                }));
    }

    private void setStatus(String text, int color) {
        status = text;
        statusColor = color;
    }

    /** Center of a setting-named control, or null if it is hidden/unknown. */
    double[] controlCenter(String label) {
        for (Control c : controls) {
            // The center is taken from the last drawn rect, so it is only valid after a frame has
            // been drawn with this tab active.
            if (c.shown() && c.matches(label)) return new double[]{c.cx + c.cw / 2.0, c.cy + FIELD_H / 2.0};
        }
        return null;
    }

    /** Center of one dropdown entry, or null if the control is hidden/unknown. */
    double[] listItemCenter(String label, int i) {
        double[] c = controlCenter(label);
        if (c == null) return null;
        for (Control ctl : controls) {
            if (ctl.shown() && ctl.matches(label)) {
                // This matches the itemAt geometry: a 1 px border, 9 px per entry, plus half an
                // entry. Entry 2 lands at cy + 11 + 1 + 18 + 4.5.
                return new double[]{c[0], ctl.cy + FIELD_H + 1 + i * 9 + 4.5};
            }
        }
        return null;
    }

    /** The center of a tab, so the cursor can click it like the human would. */
    double[] tabCenter(boolean voix) {
        Font font = Minecraft.getInstance().font;
        int tx = x + 3 + 5;
        int iaW = Math.round(font.width(tabName(Tab.IA)) * SMALL) + 12;
        if (!voix) return new double[]{tx + iaW / 2.0, y + TITLE_H + 10};
        int vW = Math.round(font.width(tabName(Tab.VOIX)) * SMALL) + 12;
        // Tabs overlap by 1 px, so the second tab starts at iaW - 1.
        return new double[]{tx + iaW - 1 + vW / 2.0, y + TITLE_H + 10};
    }

    /** The center of 'OK', so the cursor can press it where the window looks. */
    double[] okCenter() {
        // Half of the 46 x 14 button.
        return new double[]{okButtonX() + 23, buttonsY() + 7};
    }
}
