// Stand-in for the host's Screen: a title, its size and its lifecycle.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    public int width;
    public int height;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Called by the game when it opens this screen. */
    public void open(Minecraft mc) {
        this.minecraft = mc;
        this.width = mc.guiWidth();
        this.height = mc.guiHeight();
        init();
    }

    protected void init() {
    }

    public void tick() {
    }

    public boolean isPauseScreen() {
        return true;
    }

    public void removed() {
    }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    public String describe() {
        String name = title.getString();
        return getClass().getSimpleName() + (name.isEmpty() ? "" : " \"" + name + "\"");
    }
}
