// Stand-in for the host's KeyEvent: an SDL scancode (a 4 .. z 29, enter 40, escape 41, backspace 42,
// tab 43, space 44) and modifiers (ctrl 0x00C0).
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
    public static final int CTRL = 0x00C0;

    public boolean isEscape() {
        return key == 41;
    }

    public boolean isConfirmation() {
        return key == 40 || key == 88;
    }

    public boolean isSelectAll() {
        return key == 4 && (modifiers & CTRL) != 0;
    }

    public boolean isPaste() {
        return key == 25 && (modifiers & CTRL) != 0;
    }
}
