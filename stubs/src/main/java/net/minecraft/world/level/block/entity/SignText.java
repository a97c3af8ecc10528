// Stand-in for the host's SignText: four lines.
package net.minecraft.world.level.block.entity;

import net.minecraft.network.chat.Component;

public final class SignText {
    private final Component[] lines;

    public SignText() {
        this(new Component[] {Component.empty(), Component.empty(), Component.empty(), Component.empty()});
    }

    private SignText(Component[] lines) {
        this.lines = lines;
    }

    public SignText asMutable() {
        return new SignText(lines.clone());
    }

    public SignText asImmutable() {
        return this;
    }

    public SignText setLine(int i, Component line) {
        lines[i] = line;
        return this;
    }

    public Component getLine(int i) {
        return lines[i];
    }
}
