// Stand-in for Blaze3D's InputConstants: keys by their saved name, with a display name.
package com.mojang.blaze3d.platform;

import net.minecraft.network.chat.Component;

public final class InputConstants {
    private InputConstants() {
    }

    public record Key(int code) {
        public Component getDisplayName() {
            return Component.literal(switch (code) {
                case 224 -> "Left Ctrl";
                case 225 -> "Left Shift";
                case 226 -> "Left Alt";
                case 44 -> "Space";
                default -> code >= 4 && code <= 29 ? String.valueOf((char) ('A' + code - 4)) : "Key " + code;
            });
        }
    }

    public static Key getKey(String saved) {
        return new Key(Integer.parseInt(saved.substring(saved.lastIndexOf('.') + 1)));
    }
}
