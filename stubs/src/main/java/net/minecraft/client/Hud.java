// Stand-in for the host's HUD switch (F1).
package net.minecraft.client;

public class Hud {
    private boolean hidden;

    public boolean isHidden() {
        return hidden;
    }

    public void toggle() {
        hidden = !hidden;
    }
}
