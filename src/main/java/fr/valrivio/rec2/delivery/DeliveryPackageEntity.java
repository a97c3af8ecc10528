package fr.valrivio.rec2.delivery;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;

/** The parcel the drone drops: it falls to the ground, then opens and leaves the earbuds. */
public class DeliveryPackageEntity extends Entity implements GeoEntity {
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    /**
     * Blocks fallen per tick.
     */
    private static final double FALL_SPEED = 0.25;
    /** Ticks on the ground before the parcel opens (2 s). */
    private static final int OPEN_TICKS = 40;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Not saved: a reloaded parcel starts its 40-tick wait again.
     */
    private int landed;

    public DeliveryPackageEntity(EntityType<? extends DeliveryPackageEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            return;
        }
        // Ground is the first free y above the column's top motion-blocking block. Leaves are
        // ignored, so the parcel falls through tree canopies.
        int ground = level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                blockPosition().getX(), blockPosition().getZ());
        // A parcel at or below that height never rises. It counts as landed straight away.
        if (getY() > ground) {
            // Clamped so it never sinks in: from y 64.1 over ground 64 it stops at 64, not 63.85.
            setPos(getX(), Math.max(ground, getY() - FALL_SPEED), getZ());
            return;
        }
        // Counting starts on the first grounded tick; the parcel opens on the 40th.
        if (++landed < OPEN_TICKS) {
            return;
        }
        EarbudsEntity earbuds = DeliveryEntities.EARBUDS.create(level(), EntitySpawnReason.EVENT);
        if (earbuds != null) {
            earbuds.snapTo(getX(), getY(), getZ(), getYRot(), 0.0F);
            level().addFreshEntity(earbuds);
        }
        // The parcel is removed even if the earbuds could not be created.
        discard();
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<DeliveryPackageEntity>("idle", test -> test.setAndContinue(IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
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

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Ignores all damage.
        return false;
    }
}
