// Stand-in for the host's SignBlockEntity: the text on a sign; each change is printed.
package net.minecraft.world.level.block.entity;

import java.util.StringJoiner;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;

public class SignBlockEntity extends BlockEntity {
    private SignText front = new SignText();
    private SignText back = new SignText();

    public SignBlockEntity(BlockPos pos) {
        super(pos);
    }

    public boolean updateText(UnaryOperator<SignText> update, SignTextSlot slot) {
        if (slot == SignTextSlot.FRONT) front = update.apply(front); else back = update.apply(back);
        StringJoiner text = new StringJoiner(" | ");
        SignText shown = slot == SignTextSlot.FRONT ? front : back;
        for (int i = 0; i < 4; i++) text.add(shown.getLine(i).getString());
        System.out.println("[block] sign at " + pos.toShortString() + ": " + text);
        return true;
    }

    /**
     * Empty here; Minecraft stores the waxed flag.
     */
    public void setWaxed(boolean waxed) {
    }
}
