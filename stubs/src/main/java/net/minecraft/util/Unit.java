// Stand-in for the host's Unit.
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
