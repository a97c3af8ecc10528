// Stand-in for the host's KeyMapping: a key (SDL scancode) and whether it is held.
package net.minecraft.client;

import net.minecraft.resources.Identifier;

public class KeyMapping {
    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }

    private final int key;
    private boolean down;

    public KeyMapping(String name, int key, Category category) {
        // Unlike the game, the name and category are dropped.
        this.key = key;
    }

    public int key() {
        return key;
    }

    public boolean isDown() {
        return down;
    }

    public void setDown(boolean down) {
        this.down = down;
    }

    public String saveString() {
        return "scancode." + key;
    }
}
