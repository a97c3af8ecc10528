// Stand-in for the host's LivingEntity: head and body rotation.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;

public abstract class LivingEntity extends Entity {
    public float yHeadRot;
    public float yBodyRot;
    public float yHeadRotO;
    public float yBodyRotO;
    private final java.util.Map<EquipmentSlot, net.minecraft.world.item.ItemStack> equipment = new java.util.EnumMap<>(EquipmentSlot.class);
    private SwingDescription swing;
    private int swingTime;

    /** The swing in progress: which hand. */
    public record SwingDescription(net.minecraft.world.InteractionHand hand, net.minecraft.world.item.component.SwingAnimation animation) {
    }

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    private float health = 20.0F;

    public float getHealth() {
        return health;
    }

    /**
     * This is fixed at 20 here, while Minecraft reads the max health attribute.
     */
    public float getMaxHealth() {
        return 20.0F;
    }

    public int getArmorValue() {
        return 0;
    }

    public net.minecraft.world.item.ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, net.minecraft.world.item.ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, net.minecraft.world.item.ItemStack stack) {
        equipment.put(slot, stack);
    }

    public net.minecraft.world.item.ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public net.minecraft.world.item.ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public void swing(net.minecraft.world.InteractionHand hand, net.minecraft.world.item.component.SwingAnimation animation, boolean fromServer) {
        swing = new SwingDescription(hand, animation);
        swingTime = 0;
    }

    public boolean isSwinging() {
        return swing != null;
    }

    public SwingDescription getCurrentSwing() {
        return swing;
    }

    /** Progress of the swing, 0 to 1. */
    public float getSwingAnimation(float partialTick) {
        return swing == null ? 0.0F : Math.min(1.0F, (swingTime + partialTick) / swing.animation().duration());
    }

    @Override
    public void baseTick() {
        if (swing != null && ++swingTime >= swing.animation().duration()) swing = null;
        super.baseTick();
    }

    /**
     * The rotation is set at once and steps is ignored, while Minecraft interpolates over the
     * steps.
     */
    public void lerpHeadTo(float yHeadRot, int steps) {
        this.yHeadRot = yHeadRot;
    }

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(float rot) {
        this.yHeadRot = rot;
    }

    @Override
    public void setYBodyRot(float rot) {
        this.yBodyRot = rot;
    }

    @Override
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        super.snapTo(x, y, z, yRot, xRot);
        yHeadRot = yRot;
        yBodyRot = yRot;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    /**
     * This never takes damage here, unlike Minecraft.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }
}
