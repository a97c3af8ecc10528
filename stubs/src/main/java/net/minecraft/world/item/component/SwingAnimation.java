// Stand-in for the host's SwingAnimation item component.
package net.minecraft.world.item.component;

public record SwingAnimation(String type, int duration) {
    public static final SwingAnimation DEFAULT = new SwingAnimation("whack", 6);
}
