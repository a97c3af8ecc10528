// Stand-in for the host's Gui: the open screen.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private Screen screen;

    public Screen screen() {
        return screen;
    }

    /** Closes the open screen (removed()), then opens the new one, as the game does; prints each change. */
    public void setScreen(Screen next) {
        Screen old = screen;
        if (old != null) old.removed();
        screen = next;
        System.out.println("[screen] " + (next == null ? "closed " + old.describe() : "opened " + next.describe()));
        if (next != null) next.open(Minecraft.getInstance());
    }
}
