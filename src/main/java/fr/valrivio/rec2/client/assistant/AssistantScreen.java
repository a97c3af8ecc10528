/*
 * Edits the assistant's settings as one scrollable column of rows and writes them into the shared
 * AssistantConfig instance. init creates every widget at (0,0) and registers each row with a
 * visibility predicate. layout then places the rows using the current scroll offset and hides
 * those whose feature is off or that would overlap the title or the bottom strip. Text fields
 * reach the config only through saveFields, which runs before a provider switch, before each test
 * and on close. The two test buttons work asynchronously and post their result text back through
 * minecraft.execute, where extractRenderState draws it.
 */
package fr.valrivio.rec2.client.assistant;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import fr.valrivio.rec2.client.assistant.AssistantConfig.Provider;
import fr.valrivio.rec2.client.assistant.AssistantConfig.Stt;
import fr.valrivio.rec2.client.assistant.AssistantConfig.Tts;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/** The assistant's settings: provider, models, keys and voice. */
public class AssistantScreen extends Screen {

    private static final int LABEL_WIDTH = 140;
    private static final int FIELD_WIDTH = 230;
    /**
     * TOP is where the first row starts and BOTTOM is the strip kept free below the rows for the
     * scroll hint, test result, buttons and key warning; layout and mouseScrolled both take the
     * visible area as height - BOTTOM - TOP.
     */
    private static final int TOP = 26;
    private static final int BOTTOM = 60;

    private final Screen parent;
    /**
     * The toggle buttons change this object at once, while the text boxes are copied in only by
     * saveFields.
     */
    private final AssistantConfig config = AssistantConfig.get();

    private EditBox modelBox;
    private EditBox keyBox;
    private EditBox urlBox;
    private EditBox openAiBox;
    private EditBox fishKeyBox;
    private EditBox fishVoiceBox;
    /**
     * Drawn centred above the bottom buttons; the test callbacks replace it on the game thread.
     */
    private String testResult = "";

    // Everything is one scrollable column of rows: widgets outside
    // the view are hidden and the wheel moves it.
    private int scroll;
    /**
     * Sum of the heights of the rows whose predicate currently holds, recomputed by each layout
     * call; it bounds scrolling and decides the "more below" hint.
     */
    private int contentHeight;

    /**
     * 140 for the label plus 230 for the field is 370, and with 10 pixels of margin on each side
     * that makes 390; below that the label is stacked over the field.
     */
    private boolean compact() {
        return this.width < 390;
    }

    // Narrow windows stack the label over the field instead of putting
    // both on one line.
    private int fieldWidth() {
        // For example, a width of 300 gives min(230, 280) = 230, and a width of 200 gives 180.
        return compact() ? Math.min(FIELD_WIDTH, this.width - 20) : FIELD_WIDTH;
    }

    private int fieldX() {
        // Wide mode centres the label and field as one 370-pixel pair and starts the field after
        // the label column, so a width of 600 gives (600 - 370) / 2 + 140 = 255; compact mode
        // centres the field alone.
        return compact() ? (this.width - fieldWidth()) / 2 : (this.width - LABEL_WIDTH - FIELD_WIDTH) / 2 + LABEL_WIDTH;
    }

    private int rowHeight() {
        // Compact rows are 10 pixels taller to fit the label drawn above the 20-pixel widget.
        return compact() ? 34 : 24;
    }

    /**
     * The parent is the screen restored by onClose.
     */
    public AssistantScreen(Screen parent) {
        super(Component.translatable("rec2.assistant.settings.title"));
        this.parent = parent;
    }

    // One setting: a label and the widgets that follow it in the
    // row, visible only while the feature it belongs to is in use.
    private record Row(String label, List<AbstractWidget> widgets, BooleanSupplier visible) {}

    /**
     * List order is on-screen order; layout and label drawing both walk it.
     */
    private final List<Row> rows = new ArrayList<>();

    @Override
    protected void init() {
        // init runs again on every rebuild, so without this clear the rows would pile up and point
        // at widgets that have already been removed.
        rows.clear();
        int fw = fieldWidth();

        // Cycles to the next provider, with the last wrapping to the first, and saves the boxes
        // first so the outgoing provider's model and key survive the rebuild that recreates them.
        row(I18n.get("rec2.assistant.settings.provider"), () -> true, button(config.provider.label(), fw, b -> {
            saveFields();
            Provider[] all = Provider.values();
            config.provider = all[(config.provider.ordinal() + 1) % all.length];
            rebuildWidgets(); // the fields are specific to each provider
        }));

        // Shows the model stored for the current provider, or an empty box with that provider's
        // default model as the hint.
        modelBox = box(config.models.getOrDefault(config.provider, ""),
                I18n.get("rec2.assistant.settings.model_hint", config.provider.defaultModel), 100, fw);
        row(I18n.get("rec2.assistant.settings.model"), () -> true, modelBox);

        // The key is stored per provider, and the COMPATIBLE provider gets its own hint and an
        // "optional" label.
        keyBox = box(config.apiKeys.getOrDefault(config.provider, ""),
                I18n.get(config.provider == Provider.COMPATIBLE ? "rec2.assistant.settings.api_key_hint_local" : "rec2.assistant.settings.api_key_hint"), 300, fw);
        row(I18n.get(config.provider == Provider.COMPATIBLE ? "rec2.assistant.settings.api_key_optional" : "rec2.assistant.settings.api_key"), () -> true, keyBox);

        // The URL here is only placeholder text; an empty box stays empty.
        urlBox = box(config.compatibleBaseUrl, "https://openrouter.ai/api/v1", 200, fw);
        row(I18n.get("rec2.assistant.settings.api_url"), () -> config.provider == Provider.COMPATIBLE, urlBox);

        // A second field for the OpenAI key, shown while another provider is selected; with OPENAI
        // selected, the main key box already edits that key.
        openAiBox = box(config.apiKeys.getOrDefault(Provider.OPENAI, ""), I18n.get("rec2.assistant.settings.openai_face_hint"), 300, fw);
        row(I18n.get("rec2.assistant.settings.openai_face"), () -> config.provider != Provider.OPENAI, openAiBox);

        // Cycling STT rebuilds nothing and only relabels this button, because no row depends on
        // it.
        row(I18n.get("rec2.assistant.settings.stt"), () -> true, button(sttLabel(), fw, b -> {
            Stt[] all = Stt.values();
            config.stt = all[(config.stt.ordinal() + 1) % all.length];
            b.setMessage(Component.literal(sttLabel()));
        }));

        // Unlike a provider switch, the Fish boxes already exist and keep their text; only layout
        // reruns so the Fish rows' predicates are read again.
        row(I18n.get("rec2.assistant.settings.tts"), () -> true, button(config.tts.label(), fw, b -> {
            Tts[] all = Tts.values();
            config.tts = all[(config.tts.ordinal() + 1) % all.length];
            b.setMessage(Component.literal(config.tts.label()));
            layout(); // the Fish rows show or hide with the voice
        }));

        fishKeyBox = box(config.fishApiKey, I18n.get("rec2.assistant.settings.fish_key_hint"), 300, fw);
        row(I18n.get("rec2.assistant.settings.fish_key"), () -> config.tts == Tts.FISH, fishKeyBox);

        fishVoiceBox = box(config.fishVoiceId, I18n.get("rec2.assistant.settings.fish_voice_hint"), 100, fw);
        row(I18n.get("rec2.assistant.settings.fish_voice"), () -> config.tts == Tts.FISH, fishVoiceBox);

        // The yes/no toggles take half the field width.
        int half = (fw - 4) / 2;
        // Each toggle flips its flag in the config directly, and the flag is written out by the
        // config.save call inside saveFields.
        row(I18n.get("rec2.assistant.settings.screenshot"), () -> true, button(onOff(config.sendScreenshot), half, b -> {
            config.sendScreenshot = !config.sendScreenshot;
            b.setMessage(Component.literal(onOff(config.sendScreenshot)));
        }));

        row(I18n.get("rec2.assistant.settings.listen_chat"), () -> true, button(onOff(config.listenToChat), half, b -> {
            config.listenToChat = !config.listenToChat;
            b.setMessage(Component.literal(onOff(config.listenToChat)));
        }));

        // Three bottom buttons of one shared width, centred.
        int bw = Math.min(100, (this.width - 20) / 3 - 4);
        // For example, with a width of 400: bw = min(100, 380 / 3 - 4) = 100, the three buttons
        // and two 4-pixel gaps span 308, and bx = 200 - 154 = 46.
        int bx = this.width / 2 - (bw * 3 + 8) / 2;
        int by = this.height - 36;

        addRenderableWidget(Button.builder(Component.translatable("rec2.assistant.settings.test_ai"), b -> test())
                .bounds(bx, by, bw, 20).build());
        // Saves first so the Fish key and voice typed in the boxes are the ones used; the error
        // text from the callback is shown through the game thread.
        addRenderableWidget(Button.builder(Component.translatable("rec2.assistant.settings.test_voice"), b -> {
            saveFields();
            testResult = I18n.get("rec2.assistant.settings.voice_testing");
            VoiceOutput.speak(config, I18n.get("rec2.assistant.settings.voice_test_line"),
                    error -> minecraft.execute(() -> testResult = I18n.get("rec2.assistant.settings.voice_result", error)));
        }).bounds(bx + bw + 4, by, bw, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("rec2.assistant.settings.done"), b -> onClose())
                .bounds(bx + 2 * (bw + 4), by, bw, 20).build());

        // Must come after every widget exists, since all of them start at (0,0).
        layout();
    }

    /**
     * Every call passes at least one widget, because extractRenderState places the label from the
     * first one.
     */
    private void row(String label, BooleanSupplier visible, AbstractWidget... widgets) {
        rows.add(new Row(label, List.of(widgets), visible));
    }

    /**
     * The button is registered at (0,0) and positioned later by layout.
     */
    private Button button(String text, int width, Button.OnPress onPress) {
        return addRenderableWidget(Button.builder(Component.literal(text), onPress)
                .bounds(0, 0, width, 20).build());
    }

    /**
     * A null value becomes an empty box, max limits how many characters can be typed, and the hint
     * is drawn in grey while the box is empty.
     */
    private EditBox box(String value, String hint, int max, int width) {
        EditBox box = new EditBox(this.font, 0, 0, width, 20, Component.empty());
        box.setMaxLength(max);
        box.setValue(value == null ? "" : value);
        box.setHint(Component.literal(hint).withStyle(s -> s.withColor(0x707070)));
        return addRenderableWidget(box);
    }

    /** Places each row's widgets and hides those scrolled out of the view. */
    private void layout() {
        // In compact mode the widgets drop 11 pixels so the label, drawn 10 pixels above the first
        // widget, has room.
        int offset = compact() ? 11 : 0; // stacked: field below its label

        int y = 0;
        for (Row row : rows) {
            boolean shown = row.visible().getAsBoolean();
            // y counts only shown rows, so subtracting scroll gives each row's screen position.
            int top = TOP + y - scroll;
            // Hidden while it would sit on the title or the buttons;
            // the wheel brings it back.
            boolean inside = top >= TOP - 2 && top + rowHeight() - 4 <= this.height - BOTTOM;
            int x = fieldX();
            for (AbstractWidget widget : row.widgets()) {
                widget.setPosition(x, top + offset);
                // A widget is visible only when its row is enabled and the row lies inside the
                // view.
                widget.visible = shown && inside;
                x += widget.getWidth() + 4;
            }
            // Disabled rows take no space, so the rows below them move up.
            if (shown) y += rowHeight();
        }
        this.contentHeight = y;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // For example, with contentHeight 240 and height 240 the view is 154, so scroll is clamped
        // to [0, 86]; each wheel notch moves it by 12.
        int max = Math.max(0, contentHeight - (this.height - BOTTOM - TOP));
        scroll = Math.max(0, Math.min(max, scroll - (int) (scrollY * 12)));
        layout();
        return true;
    }

    private String sttLabel() {
        if (config.stt == Stt.AUTO) {
            // AUTO also shows which engine VoiceInput resolves it to.
            return I18n.get("rec2.assistant.settings.stt_auto", VoiceInput.resolve(config).label());
        }
        return config.stt.label();
    }

    private static String onOff(boolean on) {
        return I18n.get(on ? "rec2.assistant.settings.yes" : "rec2.assistant.settings.no");
    }

    private void saveFields() {
        // Before init has created the boxes there is nothing to read.
        if (modelBox == null) return;

        // The model and key are filed under the selected provider; blank input is stored as an
        // empty string.
        config.models.put(config.provider, modelBox.getValue().trim());
        config.apiKeys.put(config.provider, keyBox.getValue().trim());
        // The separate OpenAI key field is only shown for other providers.
        if (config.provider != Provider.OPENAI) {
            config.apiKeys.put(Provider.OPENAI, openAiBox.getValue().trim());
        }
        // The URL is saved only while its row can be shown.
        if (config.provider == Provider.COMPATIBLE) config.compatibleBaseUrl = urlBox.getValue().trim();
        config.fishApiKey = fishKeyBox.getValue().trim();
        config.fishVoiceId = fishVoiceBox.getValue().trim();
        config.save();
    }

    /** One round-trip; the answer is shown back on the game thread. */
    private void test() {
        saveFields();
        // Without a usable configuration no request is sent and only a message is shown.
        if (!config.isReady()) {
            testResult = I18n.get("rec2.assistant.settings.ai_missing_key");
            return;
        }
        testResult = I18n.get("rec2.assistant.settings.ai_testing", config.model());
        // Asks for one short greeting in the game's language; on failure it shows the cause's
        // message when there is one, since a failed future usually hands over a wrapping
        // exception.
        AiClient.ask(config, "Reply in one short sentence, in " + GameLanguage.name() + ".",
                List.of(new AiClient.Turn(true, "Say hello to the player.", null)))
                .whenComplete((answer, error) -> minecraft.execute(() -> testResult = error != null
                        ? I18n.get("rec2.assistant.settings.ai_failed", error.getCause() != null ? error.getCause().getMessage() : error.getMessage())
                        : I18n.get("rec2.assistant.settings.ai_answer", answer)));
    }

    @Override
    public void onClose() {
        saveFields();
        // Saves before leaving, then returns to the screen that opened this one.
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);

        g.centeredText(this.font, this.title, this.width / 2, 9, 0xFFF08A1C);

        // Each label beside its own row, shown only while the row's
        // first widget is.
        int lx = compact() ? fieldX() : fieldX() - LABEL_WIDTH;
        for (Row row : rows) {
            AbstractWidget first = row.widgets().getFirst();
            // A label shows and hides with its row's first widget, so rows that are turned off or
            // scrolled out lose their labels too.
            if (!first.visible) continue;
            // Compact labels go 10 pixels above the widget, and wide ones are lowered 6 pixels to
            // line up with the 20-pixel widget.
            int y = compact() ? first.getY() - 10 : first.getY() + 6;
            g.text(this.font, row.label(), lx, y, 0xFFE0E0E0, false);
        }

        // Hint that more rows lie below.
        if (scroll < contentHeight - (this.height - BOTTOM - TOP)) {
            g.centeredText(this.font, Component.translatable("rec2.assistant.settings.scroll_more"),
                    this.width / 2, this.height - BOTTOM + 1, 0xFF808080);
        }

        // At height - 47 the result sits just above the buttons at height - 36.
        g.centeredText(this.font, Component.literal(testResult), this.width / 2, this.height - 47, 0xFFDDDDDD);
        g.centeredText(this.font, Component.translatable("rec2.assistant.settings.keys_warning"), this.width / 2, this.height - 12, 0xFF808080);
    }
}
