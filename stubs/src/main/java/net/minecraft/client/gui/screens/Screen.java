// Stand-in for the host's Screen: a title, its size, its widgets, its lifecycle and its input.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.Music;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<AbstractWidget> widgets = new ArrayList<>();

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Called by the game when it opens this screen. */
    public void open(Minecraft mc) {
        this.minecraft = mc;
        this.font = mc.font;
        this.width = mc.guiWidth();
        this.height = mc.guiHeight();
        widgets.clear();
        init();
    }

    protected void init() {
    }

    protected void rebuildWidgets() {
        clearWidgets();
        init();
    }

    protected void clearWidgets() {
        widgets.clear();
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    public void tick() {
    }

    public boolean isPauseScreen() {
        return true;
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public Music getBackgroundMusic() {
        return null;
    }

    public void removed() {
    }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
    }

    /** The background, then the widgets. */
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        extractBackground(g, mouseX, mouseY, partialTick);
        for (AbstractWidget w : widgets) w.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    /** A click goes to the first widget under it, which takes the focus. */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (AbstractWidget w : List.copyOf(widgets)) {
            if (w.mouseClicked(event, doubleClick)) {
                for (AbstractWidget other : widgets) other.setFocused(other == w);
                return true;
            }
        }
        for (AbstractWidget other : widgets) other.setFocused(false);
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        return false;
    }

    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    /** Escape closes the screen when it allows it; other keys go to the focused widget. */
    public boolean keyPressed(KeyEvent event) {
        // The game's screen also moves the focus with tab and the arrow keys; in this stub every
        // other key goes only to the focused widget.
        if (event.isEscape() && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        for (AbstractWidget w : widgets) if (w.isFocused() && w.keyPressed(event)) return true;
        return false;
    }

    public boolean keyReleased(KeyEvent event) {
        return false;
    }

    public boolean charTyped(CharacterEvent event) {
        for (AbstractWidget w : widgets) if (w.isFocused() && w.charTyped(event)) return true;
        return false;
    }

    public String describe() {
        String name = title.getString();
        return getClass().getSimpleName() + (name.isEmpty() ? "" : " \"" + name + "\"");
    }
}
