package fr.valrivio.rec2.haunt;

import fr.valrivio.rec2.Rec2;
import fr.valrivio.rec2.entity.WatcherEntity;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignTextSlot;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * The watcher seen from afar: it appears in the player's sight, stays while they look, and is gone
 * once it has been stared at, approached, or left long enough.
 */
public final class WatcherSighting {
    /** Distance of the apparition in front of the player. */
    private static final double DISTANCE = 36.0;
    /** Looked at this long (1.5 s), it vanishes. */
    private static final int SEEN_TICKS = 30;
    /** Closer than this, it vanishes. */
    private static final double NEAR = 16.0;
    /** Left unseen this long (1 min), it vanishes. */
    private static final int MAX_TICKS = 1200;

    /**
     * ticks[0] is the age in ticks, ticks[1] the total ticks it has been looked at, which need not
     * be in a row. An array lets the counts change inside the record.
     */
    private record Sighting(ResourceKey<Level> dimension, UUID player, int[] ticks) {}

    /**
     * Keyed by the watcher's UUID and iterated in spawn order. Emptied when the server stops.
     */
    private static final Map<UUID, Sighting> ACTIVE = new LinkedHashMap<>();

    private WatcherSighting() {}

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(WatcherSighting::tick);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> ACTIVE.clear());
    }

    /**
     * Spawns the watcher far off in the player's sight; with a first name, a sign bearing it is
     * placed beside the watcher and {@code onSignPlaced} runs. False when nothing could spawn.
     */
    public static boolean spawnFor(ServerPlayer player, String firstName, Runnable onSignPlaced) {
        if (player == null) {
            return false;
        }
        ServerLevel level = player.level();
        Vec3 look = player.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0.0, look.z).normalize();
        // Looking straight up or down: in front of the body instead.
        if (flat.lengthSqr() < 1.0E-4) {
            flat = Vec3.directionFromRotation(0.0F, player.getYRot());
        }
        // 36 blocks ahead on the flat, floored to a block column.
        int x = Mth.floor(player.getX() + flat.x * DISTANCE);
        int z = Mth.floor(player.getZ() + flat.z * DISTANCE);
        // Stands on the column's top surface, leaves ignored.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        WatcherEntity watcher = Rec2.WATCHER.create(level, EntitySpawnReason.EVENT);
        if (watcher == null) {
            return false;
        }
        watcher.snapTo(x + 0.5, y, z + 0.5, 0.0F, 0.0F);
        // No AI, so it keeps the pose set here and never moves or turns.
        watcher.setNoAi(true);
        watcher.setSilent(true);
        watcher.lookAt(EntityAnchorArgument.Anchor.EYES, player.getEyePosition());
        // The body gets the head's yaw, so the whole figure faces the player, not just the head.
        watcher.setYBodyRot(watcher.getYRot());
        level.addFreshEntity(watcher);
        // Tracked after spawning; the tick drops the entry once the entity can no longer be found.
        ACTIVE.put(watcher.getUUID(), new Sighting(level.dimension(), player.getUUID(), new int[2]));

        if (firstName != null) {
            // To the watcher's right as the player sees it, turned toward the player.
            Vec3 side = new Vec3(-flat.z, 0.0, flat.x);
            // 1.5 blocks sideways from the watcher's block centre, then floored. With x = 10 and
            // side.x = −1, the sign column is floor(9.0) = 9.
            BlockPos signPos = new BlockPos(Mth.floor(x + 0.5 + side.x * 1.5), y, Mth.floor(z + 0.5 + side.z * 1.5));
            // Height taken again at the sign's own column, so it sits on that ground rather than
            // at the watcher's height.
            signPos = new BlockPos(signPos.getX(),
                    level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, signPos.getX(), signPos.getZ()), signPos.getZ());
            double dx = player.getX() - (signPos.getX() + 0.5);
            double dz = player.getZ() - (signPos.getZ() + 0.5);
            float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
            // A sign has 16 steps of 22.5°. The yaw is rounded to the nearest step, and & 15 wraps
            // negatives: yaw −90 gives floor(−3.5) = −4, then 12.
            int rotation = Mth.floor(yaw * 16.0F / 360.0F + 0.5F) & 15;
            // Replaces whatever block is there.
            level.setBlock(signPos, Blocks.OAK_SIGN.defaultBlockState().setValue(StandingSignBlock.ROTATION, rotation),
                    Block.UPDATE_ALL);
            if (level.getBlockEntity(signPos) instanceof SignBlockEntity sign) {
                // The name goes on the second front line. Waxing stops players from editing it.
                sign.updateText(text -> text.asMutable().setLine(1, Component.literal(firstName)).asImmutable(),
                        SignTextSlot.FRONT);
                sign.setWaxed(true);
                sign.setChanged();
            }
            // Runs whenever a name was given, even if no sign block entity was found.
            if (onSignPlaced != null) {
                onSignPlaced.run();
            }
        }
        // True whenever the watcher entity was created, with or without a sign.
        return true;
    }

    private static void tick(MinecraftServer server) {
        Iterator<Map.Entry<UUID, Sighting>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Sighting> e = it.next();
            Sighting s = e.getValue();
            ServerLevel level = server.getLevel(s.dimension());
            // A watcher that is gone, unloaded or in a missing dimension just drops its entry.
            Entity watcher = level == null ? null : level.getEntity(e.getKey());
            if (!(watcher instanceof WatcherEntity)) {
                it.remove();
                continue;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(s.player());
            int age = ++s.ticks()[0];
            // A player who is offline or in another dimension makes it vanish this tick.
            boolean here = player != null && player.level() == level;
            if (here && looksAt(player, watcher)) {
                s.ticks()[1]++;
            }
            // player is non-null here, since !here already short-circuits. The near test compares
            // squares: 16² = 256.
            if (!here || age > MAX_TICKS || s.ticks()[1] >= SEEN_TICKS
                    || player.distanceToSqr(watcher) < NEAR * NEAR) {
                watcher.discard();
                it.remove();
            }
        }
    }

    /** True when the watcher is within about 8 degrees of the centre of the player's view. */
    private static boolean looksAt(ServerPlayer player, Entity watcher) {
        Vec3 to = watcher.getEyePosition().subtract(player.getEyePosition()).normalize();
        // Both vectors have unit length, so the dot product is the cosine. acos(0.99) is about
        // 8.1°, measured eye to eye.
        return player.getViewVector(1.0F).dot(to) > 0.99;
    }
}
