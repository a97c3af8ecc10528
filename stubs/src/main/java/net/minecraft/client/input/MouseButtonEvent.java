// Stand-in for the host's MouseButtonEvent: where and which button (SDL numbering: left 1).
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    public int button() {
        return buttonInfo.button();
    }
}
