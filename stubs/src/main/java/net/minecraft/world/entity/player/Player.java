// Stand-in for the host's Player: a living entity with an inventory and a name.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory();
    private final net.minecraft.world.food.FoodData foodData = new net.minecraft.world.food.FoodData();
    public int experienceLevel;
    private final String name;

    protected Player(Level level, String name) {
        super(EntityType.PLAYER, level);
        this.name = name;
    }

    public net.minecraft.world.food.FoodData getFoodData() {
        return foodData;
    }

    public Inventory getInventory() {
        return inventory;
    }

    /** The main hand holds the inventory's selected slot, the first. */
    @Override
    public net.minecraft.world.item.ItemStack getItemBySlot(net.minecraft.world.entity.EquipmentSlot slot) {
        return slot == net.minecraft.world.entity.EquipmentSlot.MAINHAND ? inventory.getItem(0) : super.getItemBySlot(slot);
    }

    @Override
    public void setItemSlot(net.minecraft.world.entity.EquipmentSlot slot, net.minecraft.world.item.ItemStack stack) {
        if (slot != net.minecraft.world.entity.EquipmentSlot.MAINHAND) super.setItemSlot(slot, stack);
        else if (inventory.items.isEmpty()) inventory.items.add(stack);
        else inventory.items.set(0, stack);
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }
}
