// Stand-in for the host's KeyboardHandler: the clipboard.
package net.minecraft.client;

public class KeyboardHandler {
    private String clipboard = "";

    /**
     * Always empty; the game reads the system clipboard.
     */
    public String getClipboard() {
        return clipboard;
    }
}
