// Stand-in for the host's BlockColors, the class the world fade's tint mixin targets; nothing here calls it.
package net.minecraft.client.color.block;

public class BlockColors {
}
