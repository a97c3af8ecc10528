package fr.valrivio.rec2.client.ending;

import fr.valrivio.rec2.Rec2;
import fr.valrivio.rec2.bunker.BunkerDimension;
import fr.valrivio.rec2.entity.WatcherEntity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The first-playthrough finale, run client-side against the integrated server: every
 * server-side change goes through getSingleplayerServer().execute.
 *
 *   IDLE     the player stays in the war room for LOOK_TICKS (20 s)          -> SPAWNING
 *   SPAWNING the Watcher is being spawned behind them                         -> BEHIND
 *   BEHIND   the Watcher keeps facing the player; once it has been looked at
 *            for a moment, or after TURN_TIMEOUT                               -> SCREEN
 *   SCREEN   the EndingScreen is open; the Watcher keeps facing the player
 *   DONE     the world is marked finished on disk (rec2_ending.done), and a
 *            player rejoining inside the bunker is sent to the overworld spawn
 *
 * "/rec ending" replays the whole thing, "/rec ending reset" clears the marker and
 * "/rec ending credits" opens the credits.
 */
public final class Ending {
    /**
     * Logger name shared across the mod, so these lines appear under "rec2".
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("rec2");

    /** The solid 20 s of staying put in the room before the Watcher arrives. */
    public static final int LOOK_TICKS = 400;
    /** Ticks in BEHIND before the screen opens even if the Watcher was never looked at. */
    private static final int TURN_TIMEOUT = 300;
    /**
     * Marker file name, resolved against the world's root folder by doneFile.
     */
    private static final String DONE_FILE = "rec2_ending.done";

    public enum Stage { IDLE, SPAWNING, BEHIND, SCREEN, DONE }

    private static Stage stage = Stage.IDLE;
    private static int roomTicks;
    /**
     * Set to 20 on every join and counted down in tick; -1 means no pending check, so sendHome
     * never runs before the first join.
     */
    private static int joinTicks = -1;
    private static int stageTicks;
    private static int lookingTicks;
    /**
     * Entity id of the current Watcher, or -1 for none. It is written on the client thread and
     * read inside server tasks, hence volatile.
     */
    private static volatile int watcherId = -1;
    /** The current Watcher's head texture, if known. */
    static volatile String head;
    private static volatile float fog;
    /** Dev: shortens the war-room wait to 2 s so the chain is testable in seconds. */
    public static volatile boolean fast;

    private Ending() {
    }

    public static Stage stage() {
        return stage;
    }

    public static int watcherId() {
        return watcherId;
    }

    /** The head texture for the given entity if it is the current Watcher, else null. */
    public static String watcherHead(int entityId) {
        return entityId == watcherId ? head : null;
    }

    /** The current fog amount, from 0 to 1. */
    public static float fog() {
        return fog;
    }

    static void setFog(float value) {
        // Clamped so callers can overshoot, e.g. setFog(1.3f) stores 1.
        fog = Mth.clamp(value, 0f, 1f);
    }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(Ending::tick);
        // Leaving a world drops the Watcher and returns the state machine to IDLE, so the next
        // world starts fresh.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, mc) -> reset());
        // Waits 20 ticks (1 s) after joining before sendHome, giving the client level and player
        // time to be set.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, mc) -> joinTicks = 20);
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, buildContext) ->
                dispatcher.register(ClientCommands.literal("rec")
                        .then(ClientCommands.literal("ending")
                                .executes(context -> {
                                    Minecraft mc = Minecraft.getInstance();
                                    // Replay path: the done marker is left alone, and startBehind
                                    // takes the stage straight to BEHIND, skipping the IDLE wait.
                                    reset();
                                    mc.execute(() -> startBehind(mc));
                                    return 1;
                                })
                                .then(ClientCommands.literal("reset")
                                        .executes(context -> {
                                            // Deleting the marker alone does not stop a running
                                            // sequence, so reset follows it.
                                            setDone(Minecraft.getInstance(), false);
                                            reset();
                                            context.getSource().sendFeedback(
                                                    Component.literal("Ending reset"));
                                            return 1;
                                        }))
                                .then(ClientCommands.literal("credits")
                                        .executes(context -> {
                                            Minecraft mc = Minecraft.getInstance();
                                            mc.execute(() -> mc.gui.setScreen(
                                                    new CreditsScreen(false)));
                                            return 1;
                                        })))));
    }

    private static void reset() {
        Minecraft mc = Minecraft.getInstance();
        removeWatcher(mc);
        stage = Stage.IDLE;
        roomTicks = 0;
        stageTicks = 0;
        lookingTicks = 0;
        head = null;
        fog = 0f;
    }

    /** The whole state machine + the keep-facing beat, one tick at a time. */
    private static void tick(Minecraft mc) {
        // Everything here needs the integrated server, so on a remote server the finale never
        // runs.
        if (mc.player == null || mc.level == null || mc.getSingleplayerServer() == null) {
            return;
        }
        // Fires exactly once per join, on the tick the countdown reaches 0.
        if (joinTicks > 0 && --joinTicks == 0) {
            sendHome(mc);
        }
        switch (stage) {
            case IDLE -> {
                if (!inWarRoom(mc) || mc.gui.screen() != null) {
                    return;
                }
                // Coming back to a world where the ending already ran: no re-run.
                if (roomTicks == 0 && isDone(mc)) {
                    stage = Stage.DONE;
                    return;
                }
                // 400 ticks normally, 40 with fast. roomTicks is not cleared when leaving the room
                // or opening a screen; those ticks are only skipped.
                if (++roomTicks >= (fast ? 40 : LOOK_TICKS)) {
                    // Set before the async spawn so IDLE cannot queue a second spawn. If the spawn
                    // fails, the stage stays SPAWNING.
                    stage = Stage.SPAWNING;
                    startBehind(mc);
                }
            }
            case BEHIND -> {
                stageTicks++;
                faceThePlayer(mc);
                Entity watcher = mc.level.getEntity(watcherId);
                // The Watcher may not have reached the client yet, or may be gone. Past the
                // timeout without it, the finale starts over from IDLE.
                if (watcher == null) {
                    if (stageTicks > TURN_TIMEOUT) {
                        reset();
                    }
                    return;
                }
                // The door creak plays once, 6 s into BEHIND.
                if (stageTicks == 120) {
                    playAt(mc, watcher, SoundEvents.WOODEN_DOOR_CLOSE, 0.6f, 0.5f);
                }
                if (lookingAt(mc, watcher)) {
                    lookingTicks++;
                }
                // 13 looking ticks, which need not be consecutive, or 15 s in total.
                if (lookingTicks > 12 || stageTicks > TURN_TIMEOUT) {
                    stage = Stage.SCREEN;
                    stageTicks = 0;
                    mc.gui.setScreen(new EndingScreen(watcher));
                }
            }
            case SCREEN -> { // just keep the Watcher facing the player
                faceThePlayer(mc);
            }
            case SPAWNING, DONE -> {
                // SPAWNING is left by startBehind; DONE stays until "/rec ending" or a reset.
            }
        }
    }

    /** The war room's footprint in the bunker dimension, below y 80. */
    private static boolean inWarRoom(Minecraft mc) {
        if (!mc.level.dimension().equals(BunkerDimension.KEY)) {
            return false;
        }
        Vec3 p = mc.player.position();
        // Axis-aligned box: |x| < 17, 15 < z < 49, y < 80.
        return Math.abs(p.x) < 17 && p.z > 15 && p.z < 49 && p.y < 80;
    }

    /** Server: spawn the Watcher behind the player's back and tell the client back. */
    static void startBehind(Minecraft mc) {
        MinecraftServer server = mc.getSingleplayerServer();
        if (mc.player == null || server == null) {
            return;
        }
        UUID uuid = mc.player.getUUID();
        // Runs on the server thread; the player is looked up again by UUID because they may have
        // left by then.
        server.execute(() -> {
            ServerPlayer player = server.getPlayerList().getPlayer(uuid);
            if (player == null) {
                return;
            }
            ServerLevel level = player.level();
            WatcherEntity watcher = Rec2.WATCHER.create(level, EntitySpawnReason.EVENT);
            if (watcher == null) {
                return;
            }
            Vec3 spot = spotBehind(level, player, watcher);
            // Minecraft yaw convention (0 = +z): atan2 of the vector toward the player, minus 90,
            // makes the Watcher face them.
            float yaw = (float) (Mth.atan2(player.getZ() - spot.z, player.getX() - spot.x) * Mth.RAD_TO_DEG) - 90;
            watcher.snapTo(spot.x, spot.y, spot.z, yaw, 0);
            watcher.setYHeadRot(yaw);
            watcher.setYBodyRot(yaw);
            // Without this, the Watcher's AI could turn it away or move it between the server-side
            // lookAt calls.
            watcher.setNoAi(true); // frozen for the whole opening
            watcher.setSilent(true);
            if (!level.addFreshEntity(watcher)) {
                return;
            }
            int id = watcher.getId();
            // Client state changes only once the entity really exists, so BEHIND never starts with
            // a dangling id.
            mc.execute(() -> {
                watcherId = id;
                stage = Stage.BEHIND;
                stageTicks = 0;
                lookingTicks = 0;
                head = null;
                LOGGER.info("Ending: the Watcher is behind the player");
                // Someone is there now - a cave sting and a floor creak.
                Entity w = mc.level == null ? null : mc.level.getEntity(id);
                if (w != null) {
                    playAt(mc, w, SoundEvents.AMBIENT_CAVE.value(), 1f, 0.8f);
                    playAt(mc, w, SoundEvents.WOOD_STEP, 0.8f, 0.6f);
                } else {
                    mc.getSoundManager().play(SimpleSoundInstance.forUI(
                            SoundEvents.AMBIENT_CAVE.value(), 0.8f, 1f));
                }
            });
        });
    }

    /** A free spot a few blocks behind the player, with ground under it, for the real hitbox. */
    private static Vec3 spotBehind(ServerLevel level, ServerPlayer player, WatcherEntity watcher) {
        float base = player.getYRot() + 180f;
        // Angles are tried nearest to straight behind first, widening to either side, with 180
        // (straight ahead) last.
        float[] tries = {0, 25, -25, 50, -50, 80, -80, 120, -120, 180};
        // 3.5 blocks is preferred, then closer, then farther.
        for (double distance : new double[] {3.5, 2.6, 4.5}) {
            for (float delta : tries) {
                float angle = (base + delta) * Mth.DEG_TO_RAD;
                // The minus-sine / plus-cosine pair is the game's yaw-to-direction mapping; base
                // adds 180 so delta 0 points behind.
                double x = player.getX() - Mth.sin(angle) * distance;
                double z = player.getZ() + Mth.cos(angle) * distance;
                double y = Math.floor(player.getY());
                AABB box = watcher.getDimensions(watcher.getPose()).makeBoundingBox(x, y, z);
                // The box must be free, and the same box dropped 0.5 must collide, meaning
                // something solid lies within half a block below.
                if (level.noCollision(watcher, box)
                        && !level.noCollision(watcher,
                                watcher.getDimensions(watcher.getPose()).makeBoundingBox(x, y - 0.5, z))) {
                    return new Vec3(x, y, z);
                }
            }
        }
        // If no try fits, it falls back to the player's own position.
        return player.position();
    }

    /** Server: keep the Watcher's gaze on the player (it never breaks facing). */
    private static void faceThePlayer(Minecraft mc) {
        MinecraftServer server = mc.getSingleplayerServer();
        int id = watcherId;
        // This queues one server task per tick while the stage is BEHIND or SCREEN.
        if (server == null || mc.player == null || id < 0) {
            return;
        }
        UUID uuid = mc.player.getUUID();
        server.execute(() -> {
            ServerPlayer player = server.getPlayerList().getPlayer(uuid);
            if (player == null) {
                return;
            }
            Entity e = player.level().getEntity(id);
            if (e instanceof WatcherEntity watcher) {
                watcher.lookAt(EntityAnchorArgument.Anchor.EYES, player.getEyePosition());
                // Head and body are aligned to the new yaw so the whole model turns, not just the
                // look direction.
                watcher.setYHeadRot(watcher.getYRot());
                watcher.setYBodyRot(watcher.getYRot());
            }
        });
    }

    private static boolean lookingAt(Minecraft mc, Entity watcher) {
        Vec3 to = watcher.getEyePosition().subtract(mc.player.getEyePosition()).normalize();
        // A view cone of 30 degrees around the look direction: the dot product must exceed cos 30
        // ≈ 0.866.
        return mc.player.getLookAngle().dot(to) > Math.cos(Math.toRadians(30));
    }

    /** A spatial play-point on the Watcher - creaks pan with where it actually is. */
    static void playAt(Minecraft mc, Entity at, SoundEvent sound, float volume, float pitch) {
        // The sound is raised 1.5 blocks to sit around head height rather than at the feet.
        mc.level.playLocalSound(at.getX(), at.getY() + 1.5, at.getZ(),
                sound, SoundSource.HOSTILE, volume, pitch, false);
    }

    /** Server: snap the Watcher right in front of the player, facing them. */
    static void lunge(Minecraft mc) {
        MinecraftServer server = mc.getSingleplayerServer();
        int id = watcherId;
        if (server == null || mc.player == null || id < 0) {
            return;
        }
        UUID uuid = mc.player.getUUID();
        server.execute(() -> {
            ServerPlayer player = server.getPlayerList().getPlayer(uuid);
            if (player == null) {
                return;
            }
            Entity e = player.level().getEntity(id);
            if (e instanceof WatcherEntity watcher) {
                Vec3 look = player.getLookAngle();
                // 0.9 blocks ahead along the horizontal look direction. Vertical look is ignored,
                // so looking up does not lift the spot.
                Vec3 to = player.position().add(look.x * 0.9, 0, look.z * 0.9);
                float yaw = player.getYRot() + 180f;
                // Facing yaw is the player's yaw + 180, i.e. straight back at them, with y 0.4
                // below the player.
                watcher.snapTo(to.x, player.getY() - 0.4, to.z, yaw, 0);
                watcher.setYHeadRot(yaw);
                watcher.setYBodyRot(yaw);
            }
        });
    }

    /** The reveal is over: mark the world done on disk and clear the Watcher. */
    static void finish(Minecraft mc) {
        setDone(mc, true);
        removeWatcher(mc);
        // Set after removeWatcher, which already cleared watcherId.
        stage = Stage.DONE;
        head = null;
        fog = 0f;
    }

    /**
     * A player rejoining a finished world inside the bunker is moved to the overworld
     * spawn point instead of staying in the room.
     */
    private static void sendHome(Minecraft mc) {
        MinecraftServer server = mc.getSingleplayerServer();
        if (server == null || mc.player == null
                || !mc.level.dimension().equals(BunkerDimension.KEY) || !isDone(mc)) {
            return;
        }
        UUID uuid = mc.player.getUUID();
        server.execute(() -> {
            ServerPlayer player = server.getPlayerList().getPlayer(uuid);
            if (player == null) {
                return;
            }
            ServerLevel overworld = server.overworld();
            BlockPos spawn = overworld.getRespawnData().pos();
            // Loads the spawn chunk first so the heightmap query below reads real terrain. The
            // shift by 4 turns block coordinates into chunk coordinates.
            overworld.getChunk(spawn.getX() >> 4, spawn.getZ() >> 4);
            // The + 0.5 centres the player on the block, standing on the topmost motion-blocking,
            // non-leaf block.
            player.teleportTo(overworld, spawn.getX() + 0.5,
                    overworld.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            spawn.getX(), spawn.getZ()),
                    spawn.getZ() + 0.5, Set.of(), player.getYRot(), 0, true);
        });
    }

    private static void removeWatcher(Minecraft mc) {
        MinecraftServer server = mc.getSingleplayerServer();
        int id = watcherId;
        // The id is cleared right away so faceThePlayer and lunge stop targeting the Watcher even
        // before the discard runs.
        watcherId = -1;
        if (server == null || id < 0) {
            return;
        }
        server.execute(() -> {
            // Every level is searched, since the Watcher's level is not recorded.
            for (ServerLevel level : server.getAllLevels()) {
                Entity e = level.getEntity(id);
                if (e instanceof WatcherEntity watcher) {
                    watcher.discard();
                }
            }
        });
    }

    // The completion marker lives in the world's root folder.
    private static Path doneFile(Minecraft mc) {
        MinecraftServer server = mc.getSingleplayerServer();
        // Null without an integrated server; callers then treat the world as not done and skip
        // writes.
        return server == null ? null
                : server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize()
                        .resolve(DONE_FILE);
    }

    private static boolean isDone(Minecraft mc) {
        Path file = doneFile(mc);
        return file != null && Files.exists(file);
    }

    private static void setDone(Minecraft mc, boolean done) {
        Path file = doneFile(mc);
        if (file == null) {
            return;
        }
        try {
            if (done) {
                Files.writeString(file, "The Watcher is you now.\n");
            } else {
                Files.deleteIfExists(file);
            }
        } catch (Exception e) {
            LOGGER.warn("Ending: could not write {}", file, e);
        }
    }
}
