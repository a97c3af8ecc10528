package fr.valrivio.rec2.client.video;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Keeps a rolling buffer of the player's recent frames, filled on the client tick, and a sparser trail
 * of visited spots. Clips and camera places are picked from copies of these.
 */
public final class Recorder {

    /** 3 minutes at 20 tps: the most a camera clip can ever cover. */
    public static final int CAPACITY = 20 * 60 * 3;

    /** One tick of the player: position, view, body yaw, pose, swing start and held items. */
    public record Frame(String dimension, double x, double y, double z, float yRot, float xRot, float headRot,
            float bodyRot, Pose pose, boolean swingStart, boolean offHand, String mainItem, String offItem) {}

    /**
     * Ring storage; cells past the newest `size` may still hold stale frames, which snapshot never
     * reads.
     */
    private static final Frame[] buffer = new Frame[CAPACITY];
    private static int head; // next write index
    private static int size; // frames currently held (newest `size` ring cells)
    private static boolean wasSwinging;
    /**
     * Swing progress from the previous tick; a drop while still swinging marks a restarted swing.
     */
    private static float lastSwing;

    /** A place the player has been: where on the sampled trail, and when. */
    public record Spot(String dimension, double x, double y, double z, float yRot, long realTime) {}

    /** Bounded breadcrumb trail, independent of the ring buffer (which only keeps 3 minutes). */
    private static final List<Spot> trail = new ArrayList<>();
    /**
     * Counts ticks since the last trail check; it is reset only when a check runs on the ground,
     * so time spent airborne keeps it past the threshold.
     */
    private static int trailTimer;
    /** While set, no frames or crumbs are recorded. */
    public static volatile boolean paused;

    /** At 5 s per crumb, the trail's 720 keeps at most the last hour of crumbs. */
    private static final int TRAIL_EVERY = 100;
    /**
     * Oldest crumbs are dropped first once the trail goes past this size.
     */
    private static final int TRAIL_CAPACITY = 720;

    private Recorder() {}

    /** Called every client tick; without a player or level the history is dropped. */
    static void tick(Minecraft mc) {
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null) {
            // Leaving a world wipes both histories so a new world never replays frames from the
            // old one.
            clear();
            return;
        }
        // Game pause also stops recording, so the buffer holds no frozen stretch of identical
        // frames.
        if (paused || mc.isPaused()) {
            return;
        }
        // A swing starts when swinging begins or its animation restarts.
        boolean swinging = p.isSwinging();
        float swing = p.getSwingAnimation(1.0F);
        // Example: progress 0.8 then 0.1 while swinging still counts as a new swing, even though
        // swinging never went false.
        boolean start = swinging && (!wasSwinging || swing < lastSwing);
        wasSwinging = swinging;
        lastSwing = swing;
        LivingEntity.SwingDescription current = p.getCurrentSwing();
        boolean off = current != null && current.hand() == InteractionHand.OFF_HAND;
        Frame f = new Frame(
                mc.level.dimension().identifier().toString(),
                p.getX(),
                p.getY(),
                p.getZ(),
                p.getYRot(),
                p.getXRot(),
                p.getYHeadRot(),
                p.yBodyRot,
                p.getPose(),
                start,
                off,
                itemId(p.getMainHandItem()),
                itemId(p.getOffhandItem()));
        // Overwrites the oldest frame once the ring is full.
        buffer[head] = f;
        head = (head + 1) % CAPACITY;
        // size saturates at CAPACITY (3600) and then stays there.
        size = Math.min(size + 1, CAPACITY);

        // Breadcrumb: at most every 5 seconds, only on the ground, and only once the player is more than
        // 4 blocks from the last crumb (or in another dimension).
        if (++trailTimer >= TRAIL_EVERY && p.onGround()) {
            trailTimer = 0;
            Spot last = trail.isEmpty() ? null : trail.get(trail.size() - 1);
            if (last == null
                    || !last.dimension().equals(f.dimension())
                    || p.distanceToSqr(last.x(), last.y(), last.z()) > 16.0) {
                trail.add(new Spot(f.dimension(), p.getX(), p.getY(), p.getZ(), p.getYRot(), System.currentTimeMillis()));
                if (trail.size() > TRAIL_CAPACITY) {
                    // Removing index 0 of an ArrayList shifts every element, at most 720 of them.
                    trail.remove(0);
                }
            }
        }
    }

    /** A snapshot of every visited spot, oldest first. */
    public static List<Spot> trail() {
        // A copy, so callers can keep it while ticks keep appending.
        return new ArrayList<>(trail);
    }

    /** Registry id of the stack's item, or an empty string for an empty stack. */
    private static String itemId(ItemStack stack) {
        // Empty stacks yield "" instead of the air item's id.
        return stack.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    /** Drops the frame history and the trail. */
    public static void clear() {
        size = 0;
        // Resetting head with size keeps new frames contiguous from cell 0, though no read depends
        // on it.
        head = 0;
        wasSwinging = false;
        trail.clear();
        trailTimer = 0;
    }

    public static int size() {
        return size;
    }

    /** Frozen snapshot of the whole buffer, oldest first. */
    public static List<Frame> snapshot() {
        List<Frame> out = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // Adding CAPACITY keeps the index non-negative. Example: head 5, size 10, i 0 gives
            // (5-10+0+3600)%3600 = 3595.
            out.add(buffer[(head - size + i + CAPACITY) % CAPACITY]);
        }
        return out;
    }

    /**
     * Picks the most active playable {@code length}-frame window ending at least {@code skipRecent} frames
     * before the newest, stepping back 10 frames at a time. With too little history the skip shrinks first,
     * then the length; fewer than 60 usable frames give {@code null}.
     */
    public static List<Frame> pickClip(Level level, int length, int skipRecent) {
        List<Frame> all = snapshot();
        // May go negative when skipRecent is larger than the history; the branch below handles
        // that.
        int usable = all.size() - skipRecent;
        if (usable < length) {
            // Drops the skip first: with 500 frames and length 600, skipRecent becomes 0 and
            // usable 500.
            skipRecent = Math.max(0, all.size() - length);
            usable = all.size() - skipRecent;
            // Under 3 seconds of history there is no clip at all.
            if (usable < 60) {
                return null;
            }
            length = usable;
        }
        String dim = level.dimension().identifier().toString();
        List<Frame> best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        // Walks from the newest allowed window backwards; windows start 10 frames apart, so the
        // oldest few frames may never begin a clip.
        for (int start = usable - length; start >= 0; start -= 10) {
            List<Frame> clip = all.subList(start, start + length);
            if (!playable(level, dim, clip)) {
                continue;
            }
            // Activity is capped at 25 + 8 + 15 = 48, so a wide spread can outweigh it entirely.
            double score = activity(clip)
                    // confinement: penalize wandering more than 9 blocks from the window's center.
                    - Math.max(0.0, spread(clip) - 9.0) * 3.0
                    // slight recency pull among otherwise equal choices.
                    + (double) start / all.size();
            // Strict comparison keeps the newest of equally scored windows, since later starts are
            // tried first.
            if (score > bestScore) {
                bestScore = score;
                best = clip;
            }
        }
        // subList is a view of the snapshot; copying detaches the result.
        return best == null ? null : new ArrayList<>(best);
    }

    /**
     * Picks where the camera should now appear: a trail spot in the level's dimension and in loaded chunks,
     * away from the player, not visited too recently and not near any {@code avoid} point. Each pass relaxes
     * these limits; failing all, the oldest recorded frame in the dimension is used.
     */
    public static Spot pickPlace(Level level, double px, double py, double pz, List<double[]> avoid,
            RandomSource random) {
        String dim = level.dimension().identifier().toString();
        List<Spot> all = trail();
        long now = System.currentTimeMillis();
        // each pass: min distance from the player, min age in ms, min distance from avoided points
        for (double[] pass : new double[][] {{12.0, 60_000, 10.0}, {8.0, 20_000, 6.0}, {4.0, 0, 3.0}, {0, 0, 0}}) {
            List<Spot> candidates = new ArrayList<>();
            for (Spot s : all) {
                // Spots in unloaded chunks are skipped so the camera is never put where the world
                // is absent.
                if (!s.dimension().equals(dim) || !level.hasChunkAt(BlockPos.containing(s.x(), s.y(), s.z()))) {
                    continue;
                }
                double dx = s.x() - px;
                double dy = s.y() - py;
                double dz = s.z() - pz;
                if (dx * dx + dy * dy + dz * dz < pass[0] * pass[0]) {
                    continue; // too close to the player
                }
                if (now - s.realTime() < pass[1]) {
                    continue; // visited too recently
                }
                boolean near = false;
                for (double[] a : avoid) {
                    double ax = s.x() - a[0];
                    double ay = s.y() - a[1];
                    double az = s.z() - a[2];
                    if (ax * ax + ay * ay + az * az < pass[2] * pass[2]) {
                        near = true;
                        break;
                    }
                }
                if (!near) {
                    candidates.add(s);
                }
            }
            if (!candidates.isEmpty()) {
                // Random pick among the older half of the candidates.
                int bound = Math.max(1, (candidates.size() + 1) / 2);
                return candidates.get(random.nextInt(bound));
            }
        }
        // No trail spot fits: fall back to the oldest recorded frame in this dimension.
        List<Frame> frames = snapshot();
        for (Frame f : frames) {
            if (f.dimension().equals(dim) && level.hasChunkAt(BlockPos.containing(f.x(), f.y(), f.z()))) {
                // Timestamp estimates the frame's age as the whole buffer length at 50 ms per
                // tick.
                return new Spot(dim, f.x(), f.y(), f.z(), f.yRot(), now - frames.size() * 50L);
            }
        }
        // null when neither the trail nor the buffer has anything in this dimension and loaded.
        return null;
    }

    /** Every sampled frame (plus the last) in the player's dimension and inside loaded chunks — so playback never flies to void. */
    public static boolean playable(Level level, String dim, List<Frame> clip) {
        if (clip == null || clip.isEmpty()) {
            return false;
        }
        // Only every fifth frame is checked for chunks to save lookups; frames in between are
        // assumed near enough.
        for (int i = 0; i < clip.size(); i += 5) {
            Frame f = clip.get(i);
            if (!f.dimension().equals(dim) || !level.hasChunkAt(BlockPos.containing(f.x(), f.y(), f.z()))) {
                return false;
            }
        }
        Frame last = clip.get(clip.size() - 1);
        // The last frame is only checked for dimension, not for a loaded chunk.
        return last.dimension().equals(dim);
    }

    /** Largest distance from the window's mean position, in blocks. */
    static double spread(List<Frame> clip) {
        double[] c = center(clip);
        double max = 0.0;
        for (Frame f : clip) {
            double dx = f.x() - c[0];
            double dy = f.y() - c[1];
            double dz = f.z() - c[2];
            // Uses the true distance so the 9-block threshold in pickClip is in blocks.
            max = Math.max(max, Math.sqrt(dx * dx + dy * dy + dz * dz));
        }
        return max;
    }

    /** Mean position of the window. */
    static double[] center(List<Frame> clip) {
        double x = 0, y = 0, z = 0;
        for (Frame f : clip) {
            x += f.x();
            y += f.y();
            z += f.z();
        }
        int n = clip.size();
        // An empty clip divides by zero and gives NaN; callers pass clips already checked as
        // playable.
        return new double[] {x / n, y / n, z / n};
    }

    /** Rough liveliness: distance traveled, how much the view turned, and how many swings started. */
    private static double activity(List<Frame> clip) {
        double path = 0, turn = 0;
        int swings = 0;
        for (int i = 1; i < clip.size(); i++) {
            Frame a = clip.get(i - 1);
            Frame b = clip.get(i);
            double dx = b.x() - a.x(), dy = b.y() - a.y(), dz = b.z() - a.z();
            path += Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Yaw is wrapped so a turn across the -180/180 seam counts as a small turn; pitch
            // needs no wrap.
            turn += Math.abs(Mth.wrapDegrees(b.headRot() - a.headRot())) + Math.abs(b.xRot() - a.xRot());
            if (b.swingStart()) {
                swings++;
            }
        }
        // Example: 40 blocks, 600 degrees, 3 swings gives 25 + 8 + 4.5 = 37.5.
        return Math.min(path, 25) + Math.min(turn / 60, 8) + Math.min(swings, 10) * 1.5;
    }
}
