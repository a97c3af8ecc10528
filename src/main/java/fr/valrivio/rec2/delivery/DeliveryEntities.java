package fr.valrivio.rec2.delivery;

import com.mojang.serialization.Codec;

import fr.valrivio.rec2.Rec2;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentSyncPredicate;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/** The delivery's entities (drone, parcel, earbuds) and the earbuds-worn flag on players. */
public final class DeliveryEntities {
    /**
     * The types register in field order when this class first loads. Sizes are width and height in
     * blocks, and the tracking range is in chunks.
     */
    public static final EntityType<DeliveryDroneEntity> DRONE = register("delivery_drone",
            EntityType.Builder.of(DeliveryDroneEntity::new, MobCategory.MISC).sized(1.2F, 0.5F).clientTrackingRange(10));

    public static final EntityType<DeliveryPackageEntity> PACKAGE = register("delivery_package",
            EntityType.Builder.of(DeliveryPackageEntity::new, MobCategory.MISC).sized(0.6F, 0.6F).clientTrackingRange(10));

    public static final EntityType<EarbudsEntity> EARBUDS = register("earbuds",
            EntityType.Builder.of(EarbudsEntity::new, MobCategory.MISC).sized(0.4F, 0.2F).clientTrackingRange(10));

    /** True while the player wears the earbuds; saved with the player and synced to the clients. */
    public static final AttachmentType<Boolean> EARBUDS_WORN = AttachmentRegistry.create(Rec2.id("earbuds_worn"),
            builder -> builder.persistent(Codec.BOOL).syncWith(ByteBufCodecs.BOOL, AttachmentSyncPredicate.all()));

    private DeliveryEntities() {}

    /** Loads the class, which registers the entity types above, and hooks the delivery's tick. */
    public static void init() {
        // Call once: each call adds another tick listener, and DroneDelivery's countdown would
        // then run faster.
        DroneDelivery.register();
    }

    /**
     * One key feeds both build and register, so each type's id matches its registry entry.
     */
    private static <T extends Entity> EntityType<T> register(String name, EntityType.Builder<T> builder) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, Rec2.id(name));
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
    }
}
