// Stand-in for the host's Entity: position, rotation, level, synced data, attachments, saved data and portals.
// No physics: an entity stays where it is put unless its own tick moves it.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Portal;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();

    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION }

    private final EntityType<?> type;
    private Level level;
    private int id = IDS.incrementAndGet();
    private Pose pose = Pose.STANDING;
    private boolean onGround = true;
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    private boolean removed;
    public int tickCount;
    /** Counts the teleports the server made, so the client's copy of a player follows them. */
    public int teleports;
    protected final SynchedEntityData entityData;
    protected final RandomSource random = RandomSource.create();
    private final Map<AttachmentType<?>, Object> attachments = new LinkedHashMap<>();
    private Portal portal;
    private BlockPos portalPos;
    private int portalTime;
    private int portalCooldown;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder();
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(ValueInput input);

    protected abstract void addAdditionalSaveData(ValueOutput output);

    public abstract boolean hurtServer(ServerLevel level, net.minecraft.world.damagesource.DamageSource source, float amount);

    /** The entity's own saved values, as the world would store them. */
    public Map<String, Object> save() {
        Map<String, Object> values = new HashMap<>();
        addAdditionalSaveData(new ValueOutput(values));
        return values;
    }

    public void load(Map<String, Object> values) {
        readAdditionalSaveData(new ValueInput(values));
    }

    public void tick() {
    }

    /** A player uses this entity (right click). */
    public InteractionResult interact(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** The game's part of a tick: portal travel, then the entity's own tick. */
    public void baseTick() {
        tickCount++;
        if (portalCooldown > 0) portalCooldown--;
        if (portal != null && level instanceof ServerLevel server) {
            Portal inside = portal;
            BlockPos at = portalPos;
            portal = null;
            if (portalCooldown == 0 && ++portalTime > inside.getPortalTransitionTime(server, this)) {
                portalTime = 0;
                portalCooldown = this instanceof Player ? 10 : 300;
                TeleportTransition transition = inside.getPortalDestination(server, this, at);
                if (transition != null) teleport(transition);
            }
        } else {
            portalTime = 0;
        }
        tick();
    }

    public void setAsInsidePortal(Portal portal, BlockPos pos) {
        this.portal = portal;
        this.portalPos = pos;
    }

    public Entity teleport(TeleportTransition t) {
        Level from = level;
        // Moves this same object between levels; the game copies a non-player entity into the new
        // level and removes the old one.
        if (t.newLevel() != from) {
            if (from instanceof ServerLevel s) s.removeEntity(this);
            level = t.newLevel();
            t.newLevel().addFreshEntity(this);
        }
        snapTo(t.position().x(), t.position().y(), t.position().z(), t.yRot(), t.xRot());
        teleports++;
        System.out.printf(java.util.Locale.ROOT, "[tp] %s to %s %.2f %.2f %.2f%n", getName().getString(),
                level.dimension().identifier(), x, y, z);
        t.postTeleportTransition().onTransition(this);
        return this;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public Level level() {
        return level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPose(Pose pose) {
        this.pose = pose;
    }

    public void setShiftKeyDown(boolean down) {
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOldPosAndRot() {
    }

    /** Client side: moves toward the place over the next ticks; here it is there at once. */
    public void moveOrInterpolateTo(Vec3 pos, float yRot, float xRot) {
        setPos(pos);
        setYRot(yRot);
        setXRot(xRot);
    }

    public boolean isPushable() {
        // True for every entity here; the game's base Entity answers false and living entities
        // override it.
        return true;
    }

    protected void pushEntities() {
    }

    public void push(Entity other) {
    }

    /** Whether the crosshair and a right click can reach it: not by default, as in the game. */
    public boolean isPickable() {
        return false;
    }

    public boolean canBeCollidedWith(Entity other) {
        return false;
    }

    public boolean shouldRenderAtSqrDistance(double squaredDistance) {
        // A fixed radius of 128 blocks; the game scales the distance by the bounding box size and
        // the view scale.
        return squaredDistance < 64 * 64 * 4;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public Component getName() {
        return Component.literal(String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(type)));
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setPos(Vec3 p) {
        setPos(p.x(), p.y(), p.z());
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public float getYRot() {
        return yRot;
    }

    /**
     * partialTick is ignored here, with no interpolation from the previous tick.
     */
    public float getYRot(float partialTick) {
        return yRot;
    }

    /** The horizontal direction the entity faces. */
    public net.minecraft.core.Direction getDirection() {
        int quarter = Math.floorMod(Math.round(yRot / 90.0F), 4);
        return new net.minecraft.core.Direction[] {net.minecraft.core.Direction.SOUTH, net.minecraft.core.Direction.WEST,
                net.minecraft.core.Direction.NORTH, net.minecraft.core.Direction.EAST}[quarter];
    }

    /** What the entity looks at, up to that distance: a block, or a miss. */
    public net.minecraft.world.phys.HitResult pick(double distance, float partialTick, boolean fluids) {
        Vec3 eye = getEyePosition();
        return level.clip(new net.minecraft.world.level.ClipContext(eye, eye.add(getViewVector(partialTick).scale(distance)),
                net.minecraft.world.level.ClipContext.Block.OUTLINE,
                fluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE,
                net.minecraft.world.phys.shapes.CollisionContext.empty()));
    }

    public boolean isCurrentlyGlowing() {
        return false;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    /**
     * Head and body yaw share yRot here; the game keeps the head rotation apart.
     */
    public float getYHeadRot() {
        return yRot;
    }

    public void setYHeadRot(float rot) {
        this.yRot = rot;
    }

    public void setYBodyRot(float rot) {
    }

    /**
     * The pose is ignored, so every pose has the type's standing size.
     */
    public EntityDimensions getDimensions(Pose pose) {
        return type.getDimensions();
    }

    public Pose getPose() {
        return pose;
    }

    public float getBbWidth() {
        return type.getDimensions().width();
    }

    public float getBbHeight() {
        return type.getDimensions().height();
    }

    public AABB getBoundingBox() {
        double w = getBbWidth() / 2;
        return new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w);
    }

    public float getEyeHeight() {
        return type.getDimensions().eyeHeight();
    }

    public double getEyeY() {
        return y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, getEyeY(), z);
    }

    public Vec3 getEyePosition(float partialTick) {
        return getEyePosition();
    }

    public Vec3 getViewVector(float partialTick) {
        return Vec3.directionFromRotation(xRot, yRot);
    }

    public Vec3 getLookAngle() {
        return getViewVector(1);
    }

    /** Turns to face the point, as the game does (yaw 0 looks toward +Z). */
    public void lookAt(EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor == EntityAnchorArgument.Anchor.EYES ? getEyePosition() : position();
        double dx = target.x() - from.x(), dy = target.y() - from.y(), dz = target.z() - from.z();
        double h = Math.sqrt(dx * dx + dz * dz);
        xRot = (float) -Math.toDegrees(Math.atan2(dy, h));
        // No wrapping: facing toward -X and -Z gives yaw -225, where the game wraps it to 135.
        yRot = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90f;
        setYHeadRot(yRot);
    }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity e) {
        return distanceToSqr(e.x, e.y, e.z);
    }

    public double distanceToSqr(Vec3 p) {
        return distanceToSqr(p.x(), p.y(), p.z());
    }

    public RandomSource getRandom() {
        return random;
    }

    public void setSilent(boolean silent) {
    }

    public void setNoGravity(boolean noGravity) {
    }

    public boolean isAlive() {
        return !removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        if (removed) return;
        removed = true;
        System.out.println("[entity] removed " + this);
    }

    @SuppressWarnings("unchecked")
    public <A> A getAttached(AttachmentType<A> type) {
        return (A) attachments.get(type);
    }

    @SuppressWarnings("unchecked")
    public <A> A setAttached(AttachmentType<A> type, A value) {
        return (A) (value == null ? attachments.remove(type) : attachments.put(type, value));
    }

    public Map<AttachmentType<?>, Object> attachments() {
        return attachments;
    }

    @Override
    public String toString() {
        return String.format(java.util.Locale.ROOT, "%s#%d at %.1f %.1f %.1f", BuiltInRegistries.ENTITY_TYPE.getKey(type), id, x, y, z);
    }
}
