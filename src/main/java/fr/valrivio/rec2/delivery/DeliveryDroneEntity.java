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
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;

/** The delivery drone: flies to its target, lets the parcel go, then climbs away and vanishes. */
public class DeliveryDroneEntity extends Entity implements GeoEntity {
    private static final RawAnimation FLY = RawAnimation.begin().thenLoop("fly");
    private static final double SPEED = 0.4;
    private static final int LEAVE_TICKS = 100;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Null means no delivery is assigned; the drone then hangs in place without gravity until
     * deliverTo is called.
     */
    private Vec3 target;
    private boolean carrying = true;
    private int leaving;

    public DeliveryDroneEntity(EntityType<? extends DeliveryDroneEntity> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    /** Where to hover while dropping the parcel. */
    public void deliverTo(Vec3 hover) {
        this.target = hover;
        this.carrying = true;
    }

    @Override
    public void tick() {
        super.tick();
        // Flight and the drop run only on the server. Clients just follow the synced position.
        if (level().isClientSide() || target == null) {
            return;
        }
        if (carrying) {
            Vec3 to = target.subtract(position());
            // Moves 0.4 blocks per tick straight at the target and snaps onto it once within one
            // step, so it never overshoots. From DroneDelivery's start, 20 up and 40 across, that
            // is about 44.7 blocks, or some 112 ticks.
            if (to.length() > SPEED) {
                Vec3 step = to.normalize().scale(SPEED);
                // Turns the step into Minecraft yaw, where 0 faces +z: a step of (0, 0, 1) gives
                // atan2 = 90°, so the yaw is 0.
                setYRot((float) Math.toDegrees(Math.atan2(step.z, step.x)) - 90.0F);
                setPos(position().add(step));
                return;
            }
            setPos(target);
            DeliveryPackageEntity parcel = DeliveryEntities.PACKAGE.create(level(), EntitySpawnReason.EVENT);
            if (parcel != null) {
                // The parcel starts 0.6 below the drone, under its body, with the drone's heading.
                parcel.snapTo(getX(), getY() - 0.6, getZ(), getYRot(), 0.0F);
                level().addFreshEntity(parcel);
            }
            // Cleared even when the parcel could not be created, so the drone leaves empty rather
            // than retrying.
            carrying = false;
            return;
        }
        // Climbs and drifts off, then disappears out of sight.
        setPos(position().add(0.0, 0.3, 0.3));
        // 100 ticks at 0.3 up and 0.3 along +z per tick moves it 30 blocks each way before it is
        // removed. The count is saved, so a reload resumes the climb.
        if (++leaving >= LEAVE_TICKS) {
            discard();
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // A save without the flag loads as not carrying, so the drone climbs away.
        carrying = input.getBooleanOr("carrying", false);
        // A missing target_y reads as NaN and means no target. x and z are only read when y
        // exists.
        float y = input.getFloatOr("target_y", Float.NaN);
        target = Float.isNaN(y) ? null : new Vec3(input.getFloatOr("target_x", 0), y, input.getFloatOr("target_z", 0));
        leaving = input.getIntOr("leaving", 0);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putBoolean("carrying", carrying);
        // Without a target nothing is written, which reads back as null. The target is stored as
        // floats, so it loses precision.
        if (target != null) {
            output.putFloat("target_x", (float) target.x);
            output.putFloat("target_y", (float) target.y);
            output.putFloat("target_z", (float) target.z);
        }
        output.putInt("leaving", leaving);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<DeliveryDroneEntity>("fly", test -> test.setAndContinue(FLY)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /**
     * Nothing beyond the base entity is synced. carrying, target and leaving live on the server
     * only.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Ignores all damage; the drone cannot be hurt or killed.
        return false;
    }
}
