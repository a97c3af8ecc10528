// Stand-in for the host's Gui: the open screen and the overlay.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;

public class Gui {
    public final Hud hud = new Hud();
    private Screen screen;

    public Screen screen() {
        return screen;
    }

    /** Loading overlays are never shown here. */
    public Object overlay() {
        return null;
    }

    /** Closes the open screen (removed()), then opens the new one, as the game does; prints each change. */
    public void setScreen(Screen next) {
        Screen old = screen;
        if (old != null) old.removed();
        screen = next;
        if (next != null || old != null) {
            System.out.println("[screen] " + (next == null ? "closed " + old.describe() : "opened " + next.describe()));
        }
        if (next != null) next.open(Minecraft.getInstance());
    }
}
