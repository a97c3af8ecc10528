// Stand-in for the host's Component: text, literal or translated from the mod's lang file when read.
package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSequence;

public interface Component {
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }

    default Style getStyle() {
        return Style.EMPTY;
    }

    default MutableComponent copy() {
        // Flattens to literal text and drops the style; the game's copy keeps the translation key
        // and style.
        return literal(getString());
    }

    default FormattedCharSequence getVisualOrderText() {
        return new FormattedCharSequence(getString());
    }
}
