package fr.valrivio.rec2.client.ads;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Modal, non-pausing screen that hosts the popup. It scales the GUI uniformly into a virtual space
 * that is at least 180 units tall and 240 units wide, and passes sizes and mouse positions to
 * AdPopup in that space. It takes every key and click, and closes itself once the popup is no
 * longer active.
 */
public class AdScreen extends Screen {

    private static final int V_H = 180;
    private static final int MIN_V_W = 240;
    private static final int MOUSE_LEFT = 1;

    public AdScreen() {
        super(Component.translatable("rec2.ads.screen_title"));
    }

    private float scale() {
        // For a 480×270 GUI, min(1.5, 2.0) = 1.5, which gives a 320×180 virtual area.
        return Math.min(height / (float) V_H, width / (float) MIN_V_W);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public void tick() {
        // Covers the popup being closed by anything other than a click handled here.
        if (!AdPopup.active()) minecraft.gui.setScreen(null);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        Ad ad = AdPopup.current();
        // Dims the view behind the popup lightly at levels 7 and 8, and more strongly from level
        // 9.
        if (ad != null && ad.level() >= 7) {
            g.fill(0, 0, width, height, ad.level() >= 9 ? 0x60000000 : 0x38000000);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        float s = scale();
        g.pose().pushMatrix();
        g.pose().scale(s, s);
        // ceil makes the virtual area cover the whole screen after dividing by the scale.
        AdPopup.draw(g, font, (int) Math.ceil(width / s), (int) Math.ceil(height / s), mouseX / s, mouseY / s);
        g.pose().popMatrix();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only the button whose value equals MOUSE_LEFT reaches the popup; every other button is
        // swallowed without effect.
        if (event.button() == MOUSE_LEFT) {
            float s = scale();
            AdPopup.mouseClicked(event.x() / s, event.y() / s);
            // Checked right after the click, so the final close dismisses the screen at once
            // instead of on the next tick.
            if (!AdPopup.active()) minecraft.gui.setScreen(null);
        }
        return true; // modal: swallow everything
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        return true; // modal: swallow everything
    }

    // Close button centre, converted from popup space to GUI pixels
    public double[] closeCenter() {
        double[] c = AdPopup.closeCenter();
        // Null until the popup has been drawn at least once after opening, and again after it
        // closes.
        if (c == null) return null;
        float s = scale();
        return new double[] {c[0] * s, c[1] * s};
    }
}
