package fr.valrivio.rec2.client.assistant;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * In-game chat panel for the Buds conversation, top-right, shown while wearing the AMAZOOM Buds.
 * The conversation stays fully visible {@link #SHOW_MS} after the latest activity, then fades out
 * over {@link #FADE_MS}. The speaker is shown by the prefix from the language file.
 */
final class AssistantHud {

    /**
     * Panel width in GUI pixels; text wraps at WIDTH minus both paddings, 182 pixels.
     */
    private static final int WIDTH = 190;
    private static final int MARGIN = 4;
    private static final int PADDING = 4;
    /**
     * Only the last nine wrapped lines are drawn, so older lines scroll off the top rather than
     * growing the panel.
     */
    private static final int MAX_VISIBLE_LINES = 9;
    /** How long the conversation stays fully visible after the latest activity. */
    private static final long SHOW_MS = 20_000;
    /** Fade-out duration once {@link #SHOW_MS} has elapsed. */
    private static final long FADE_MS = 1_500;

    /** Orange accent for the title bar. */
    private static final int ORANGE = 0xFFF08A1C;
    private static final int NAVY = 0xE01F2A4A;

    private AssistantHud() {
    }

    /**
     * Nothing is drawn without a player or while the Buds are off; the title bar draws whenever
     * they are worn, and the conversation only while it has not fully faded.
     */
    static void extract(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !Assistant.isWearing()) {
            return;
        }
        Font font = mc.font;
        int right = graphics.guiWidth() - MARGIN;
        int left = right - WIDTH;
        int y = MARGIN;

        // Title bar: status on the right, always visible while the Buds are worn.
        String status = switch (Assistant.state()) {
            case LISTENING -> I18n.get("rec2.assistant.hud.listening");
            case TRANSCRIBING -> I18n.get("rec2.assistant.hud.transcribing");
            case THINKING -> I18n.get("rec2.assistant.hud.thinking")
                    + ".".repeat((int) (System.currentTimeMillis() / 400 % 4));
            default -> VoiceOutput.isSpeaking() ? I18n.get("rec2.assistant.hud.speaking") : "";
        };
        graphics.fill(left, y, right, y + 12, NAVY);
        graphics.fill(left, y + 11, right, y + 12, ORANGE);
        int titleMid = y + 2;
        graphics.text(font, "AMAZOOM Buds", left + PADDING, titleMid, ORANGE, false);
        if (!status.isEmpty()) {
            // Opaque red marks listening; every other status is light grey.
            int statusColor = Assistant.state() == Assistant.State.LISTENING ? 0xFFFF5555 : 0xFFDDDDDD;
            graphics.text(font, status, right - PADDING - font.width(status), titleMid, statusColor, false);
        }
        y += 12;

        // Conversation fades out after SHOW_MS of inactivity, but never while busy or speaking.
        long idle = System.currentTimeMillis() - Assistant.lastActivity();
        if (Assistant.state() != Assistant.State.IDLE || VoiceOutput.isSpeaking()) {
            // Forcing idle to zero keeps the panel fully opaque while the assistant is busy or
            // speaking, whatever the last activity was.
            idle = 0;
        }
        if (idle > SHOW_MS + FADE_MS) {
            return;
        }
        // Linear fade, for example idle 20 750 ms gives 1 - 750/1500 = 0.5.
        float alpha = idle <= SHOW_MS ? 1F : 1F - (idle - SHOW_MS) / (float) FADE_MS;

        // Wrap everything to the panel width, each line keeping its speaker's color.
        List<FormattedCharSequence> wrapped = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        for (Assistant.Line line : Assistant.lines()) {
            String shown = switch (line.kind()) {
                case PLAYER -> I18n.get("rec2.assistant.hud.player_line", line.text());
                case ASSISTANT -> I18n.get("rec2.assistant.hud.buds_line", line.text());
                default -> line.text();
            };
            // Colors are plain RGB; the alpha byte is ORed in when drawing.
            int color = switch (line.kind()) {
                case PLAYER -> 0xAAAAAA;
                case ASSISTANT -> 0xFFFFFF;
                case INFO -> 0xF0B070;
                case ERROR -> 0xFF6B6B;
            };
            for (FormattedCharSequence part : font.split(Component.literal(shown), WIDTH - 2 * PADDING)) {
                wrapped.add(part);
                colors.add(color);
            }
        }
        int from = Math.max(0, wrapped.size() - MAX_VISIBLE_LINES);
        int count = wrapped.size() - from;
        // An empty conversation draws only the title bar.
        if (count == 0) {
            return;
        }

        int height = count * (font.lineHeight + 1) + 4;
        // Background alpha scales from 0xA0 down to 0, for example 0x50 at half fade.
        int bg = ((int) (0xA0 * alpha) << 24) | 0x0B0F1C;
        graphics.fill(left, y, right, y + height, bg);
        // Text alpha is kept at 4 or above, so a value near zero never reaches 0.
        int textAlpha = Math.max(4, (int) (255 * alpha)) << 24;
        int ty = y + 2 + 1;
        for (int i = from; i < wrapped.size(); i++) {
            graphics.text(font, wrapped.get(i), left + PADDING, ty, textAlpha | colors.get(i), false);
            ty += font.lineHeight + 1;
        }
    }
}
