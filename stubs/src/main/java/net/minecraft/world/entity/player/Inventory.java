// Stand-in for the host's Inventory: the player's stacks.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    public final List<ItemStack> items = new ArrayList<>();

    /** Adds the stack (merging with a stack of the same item) and prints what the player received. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        System.out.println("[entity] inventory +" + stack);
        // Stacks merge with no stack size or slot limit, unlike Minecraft.
        for (ItemStack s : items) {
            if (s.getItem() == stack.getItem()) {
                s.grow(stack.getCount());
                stack.setCount(0);
                return true;
            }
        }
        items.add(stack.copy());
        stack.setCount(0);
        return true;
    }

    public int getContainerSize() {
        return items.size();
    }

    public ItemStack getItem(int slot) {
        return slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
    }

    public int countItem(net.minecraft.world.item.Item item) {
        int n = 0;
        for (ItemStack s : items) if (s.is(item)) n += s.getCount();
        return n;
    }
}
