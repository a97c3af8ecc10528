// Stand-in for the host's MouseButtonInfo: a button (SDL numbering: left 1, middle 2, right 3) and modifiers.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
}
