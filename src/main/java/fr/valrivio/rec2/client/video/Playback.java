package fr.valrivio.rec2.client.video;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Lecture d'une vidéo : rejeu fantôme vu d'une caméra fixe.
 *
 * <p>Principes :
 * <ul>
 *   <li><b>Rejeu réel</b> — tick par tick, le {@link GhostPlayer} (skin du
 *       joueur local, collision off) reçoit les mouvements, la pose, l'item
 *       tenu et les coups de bras enregistrés.</li>
 *   <li><b>Caméra immobile</b> — sa position est choisie une fois par
 *       {@link #chooseCamera} pour garder le fantôme visible.</li>
 *   <li><b>Visée lente</b> — elle suit le fantôme avec retard, par un
 *       lissage progressif.</li>
 *   <li><b>Léger roulis</b> — quelques degrés, dans un sens tiré au hasard.</li>
 *   <li><b>Vidéo vide</b> — 15 s de visée fixe près du centre du lieu,
 *       sans fantôme.</li>
 * </ul>
 *
 * <p>Seule {@link UcubeVideos.Video#empty} change le comportement (visée
 * fixe, pas de rejeu fantôme).
 */
public final class Playback {

    /** Roulis de la caméra, en degrés ; le sens est tiré au hasard. */
    private static final float ROLL = 4.5F;
    /** Champ de vision de la caméra. */
    private static final float FOV = 68.0F;
    /** Délai avant le début du rejeu (en ticks). */
    public static final int INTRO_TICKS = 8;
    /** Ticks ajoutés après le rejeu. */
    public static final int OUTRO_TICKS = 14;

    /**
     * A single global playback; start() always stops the previous one first.
     */
    private static Playback active;

    /** Orientation de la caméra de lecture. */
    public record View(Vec3 position, float yaw, float pitch, float roll, float fov) {}

    private final UcubeVideos.Video video;
    private final List<Recorder.Frame> clip;
    private final Vec3 camera;
    private final Vec3 center;
    private final int length;

    private GhostPlayer ghost;
    private int tick;
    private Vec3 aim;
    private Vec3 aimOld;
    private float roll;

    private Playback(UcubeVideos.Video video, List<Recorder.Frame> clip, Vec3 camera, Vec3 center) {
        this.video = video;
        this.clip = clip;
        this.camera = camera;
        this.center = center;
        // An empty video lasts a fixed EMPTY_TICKS (15 s at 20 ticks/s) whatever its clip size.
        this.length = video.empty ? UcubeVideos.EMPTY_TICKS : clip.size();
        this.aim = center;
        this.aimOld = center;
    }

    public static Playback current() {
        return active;
    }

    public static boolean isActive() {
        return active != null;
    }

    /**
     * Orientation de la caméra pour la lecture active, ou null sans lecture.
     */
    public static View view(float partialTicks) {
        Playback p = active;
        if (p == null) {
            return null;
        }
        // Interpolated between the last two aim points so the camera moves smoothly between ticks.
        Vec3 a = p.aimOld.lerp(p.aim, partialTicks);
        double dx = a.x - p.camera.x;
        double dy = a.y - p.camera.y;
        double dz = a.z - p.camera.z;
        // The -90 offset converts atan2's angle to Minecraft yaw, where 0 faces +Z.
        float yaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F;
        // Negated because Minecraft pitch is positive when looking down.
        float pitch = (float) (-Mth.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * Mth.RAD_TO_DEG);
        return new View(p.camera, yaw, pitch, p.roll, FOV);
    }

    /**
     * Lance la lecture d'une vidéo. Si son clip n'est plus jouable, un autre
     * est choisi. Retourne null si aucune lecture n'est possible.
     */
    public static Playback start(Minecraft mc, UcubeVideos.Video video) {
        // Any previous playback and its ghost are removed before anything else, even when this
        // call then returns null.
        stop(mc);
        ClientLevel level = mc.level;
        if (level == null || mc.player == null) {
            return null;
        }
        String dim = level.dimension().identifier().toString();
        List<Recorder.Frame> clip = video.clip;

        if (video.empty) {
            // Vidéo vide : un lieu près du joueur si le clip n'est plus jouable.
            if (!Recorder.playable(level, dim, clip)) {
                Recorder.Spot spot = Recorder.pickPlace(
                        level, mc.player.getX(), mc.player.getY(), mc.player.getZ(),
                        List.of(), RandomSource.create());
                if (spot != null) {
                    clip = UcubeVideos.placeClip(spot);
                    // The replacement is written back into the video so later plays reuse the same
                    // place.
                    video.clip = clip;
                    video.recordedAt = spot.realTime();
                }
            }
            if (!Recorder.playable(level, dim, clip)) {
                return null;
            }
            return begin(mc, level, video, clip);
        }

        // Vidéo normale : si le clip n'est plus jouable, on en choisit un
        // autre et la date d'enregistrement est recalculée en conséquence.
        if (!Recorder.playable(level, dim, clip)) {
            // Asked for a 240-frame clip; the 100 also sets back the recording date below.
            List<Recorder.Frame> fresh = Recorder.pickClip(level, UcubeVideos.CLIP_TICKS, 100);
            if (fresh != null) {
                clip = fresh;
                video.clip = fresh;
                // Backdates the recording by clip length plus 100 ticks, at 50 ms per tick, e.g.
                // 240 frames give 17 s ago.
                video.recordedAt = System.currentTimeMillis()
                        - (fresh.size() + 100) * 50L;
            }
        }
        if (clip == null || clip.isEmpty()) {
            return null;
        }
        return begin(mc, level, video, clip);
    }

    private static Playback begin(Minecraft mc, ClientLevel level, UcubeVideos.Video video,
                                  List<Recorder.Frame> clip) {
        double[] c = Recorder.center(clip);
        Vec3 center = new Vec3(c[0], c[1] + 1.0, c[2]);
        // Seeded from the video number and clip size, so the same video and clip always give the
        // same camera spot.
        Vec3 cam = chooseCamera(level, clip, center,
                RandomSource.create(video.number * 31L + clip.size()));

        Playback p = new Playback(video, clip, cam, center);
        // Unseeded, so the roll direction and the empty-video aim can change on each play.
        RandomSource r = RandomSource.create();
        p.roll = (r.nextBoolean() ? 1 : -1) * ROLL;

        if (video.empty) {
            // Vidéo vide : visée fixe près du centre, pas de fantôme.
            p.aim = p.aimOld = center.add(r.nextDouble() * 2 - 1, -0.4, r.nextDouble() * 2 - 1);
            return started(p, video);
        }

        GhostPlayer ghost = new GhostPlayer(level, mc.player.getGameProfile());
        Recorder.Frame f0 = clip.get(0);
        // Position de départ, anciennes valeurs comprises, pour éviter toute
        // interpolation à l'apparition.
        ghost.snapTo(f0.x(), f0.y(), f0.z(), f0.yRot(), f0.xRot());
        ghost.setYHeadRot(f0.headRot());
        ghost.yHeadRotO = f0.headRot();
        ghost.setYBodyRot(f0.bodyRot());
        ghost.yBodyRotO = f0.bodyRot();
        // Old position and rotation are set to the current values so the first rendered frame does
        // not slide in from the origin.
        ghost.setOldPosAndRot();
        for (EquipmentSlot slot : new EquipmentSlot[] {
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            // Armour is copied from the live player so the ghost looks like them without sharing
            // their item stacks.
            ghost.setItemSlot(slot, mc.player.getItemBySlot(slot).copy());
        }
        // Pose et objets tenus de la première frame.
        applyPose(ghost, f0);
        ghost.setItemSlot(EquipmentSlot.MAINHAND, item(f0.mainItem()));
        ghost.setItemSlot(EquipmentSlot.OFFHAND, item(f0.offItem()));

        level.addEntity(ghost);
        p.ghost = ghost;
        // Aim starts right on the target so the camera does not drift in from the centre.
        p.aim = p.aimOld = p.aimTarget();
        return started(p, video);
    }

    /** Active la lecture et compte la vue. */
    private static Playback started(Playback p, UcubeVideos.Video video) {
        active = p;
        // L'enregistrement est suspendu pendant la lecture.
        Recorder.paused = true;
        video.watched = true;
        video.views++;
        UcubeVideos.save();
        return p;
    }

    public static void stop(Minecraft mc) {
        Playback p = active;
        if (p == null) {
            return;
        }
        // Cleared before the entity is removed, so view() stops returning a camera at once.
        active = null;
        Recorder.paused = false;
        if (mc.level != null && p.ghost != null) {
            mc.level.removeEntity(p.ghost.getId(), Entity.RemovalReason.DISCARDED);
        }
    }

    /**
     * Un tick de lecture. Le rejeu commence après {@link #INTRO_TICKS}.
     */
    public void tick(Minecraft mc) {
        tick++;
        int i = tick - INTRO_TICKS;
        // During the intro and outro, and for an empty video, only the aim is updated.
        if (i >= 0 && i < clip.size() && ghost != null) {
            // On the first frame prev is the frame itself, hence the explicit i == 0 for the main
            // hand.
            Recorder.Frame prev = clip.get(Math.max(0, i - 1));
            Recorder.Frame f = clip.get(i);

            ghost.moveOrInterpolateTo(new Vec3(f.x(), f.y(), f.z()), f.yRot(), f.xRot());
            ghost.lerpHeadTo(f.headRot(), 3);
            applyPose(ghost, f);

            // Items are only rebuilt when the id changes, avoiding a new stack every tick.
            if (!f.mainItem().equals(prev.mainItem()) || i == 0) {
                ghost.setItemSlot(EquipmentSlot.MAINHAND, item(f.mainItem()));
            }
            if (!f.offItem().equals(prev.offItem())) {
                ghost.setItemSlot(EquipmentSlot.OFFHAND, item(f.offItem()));
            }
            if (f.swingStart()) {
                ghost.swing(f.offHand() ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND,
                        SwingAnimation.DEFAULT, false);
            }
        }

        aimOld = aim;
        // Visée lente : suit le fantôme avec retard.
        if (ghost == null) {
            return; // la visée de la vidéo vide est déjà posée au lancement
        }
        // Closes 3.5% of the gap each tick, so the camera lags noticeably behind fast movement.
        aim = aim.lerp(aimTarget(), 0.035);
    }

    /** Point visé : entre le centre du lieu et le fantôme, à 55 % vers le fantôme. */
    private Vec3 aimTarget() {
        if (ghost == null) {
            return center;
        }
        Vec3 g = new Vec3(ghost.getX(), ghost.getY() + 1.0, ghost.getZ());
        return center.lerp(g, 0.55);
    }

    private static void applyPose(GhostPlayer ghost, Recorder.Frame f) {
        Pose pose = f.pose();
        ghost.setPose(pose);
        ghost.setShiftKeyDown(pose == Pose.CROUCHING);
    }

    private static ItemStack item(String id) {
        if (id == null || id.isEmpty()) {
            return ItemStack.EMPTY;
        }
        try {
            // Unknown or malformed ids fall back to an empty hand rather than failing the replay.
            return new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(id)));
        } catch (Exception e) {
            return ItemStack.EMPTY;
        }
    }

    public int tickCount() {
        return tick;
    }

    public int totalTicks() {
        return INTRO_TICKS + length + OUTRO_TICKS;
    }

    public int clipTicks() {
        return length;
    }

    /** Progression dans le clip (0 pendant l'intro). */
    public int clipTick() {
        // With length 0 the bounds are 0 and -1; the result is then not meaningful.
        return Mth.clamp(tick - INTRO_TICKS, 0, length - 1);
    }

    public boolean finished() {
        return tick >= totalTicks();
    }

    public UcubeVideos.Video video() {
        return video;
    }

    public Vec3 cameraPosition() {
        return camera;
    }

    public GhostPlayer ghost() {
        return ghost;
    }

    // --- Choix de l'angle caméra --------------------------------------------

    /**
     * Position caméra d'où le fantôme reste le plus visible sur tout le clip.
     * Des anneaux autour du centre sont essayés dans l'ordre, les premiers
     * étant favorisés. Sans aucune place libre, la caméra est posée 1,5 bloc
     * au-dessus du centre.
     */
    static Vec3 chooseCamera(Level level, List<Recorder.Frame> clip, Vec3 center, RandomSource random) {
        // Points échantillonnés le long du clip, à deux hauteurs du corps.
        int samples = Math.min(24, clip.size());
        // Two heights per sample, roughly head and waist, e.g. 24 samples give 48 line-of-sight
        // tests per position.
        Vec3[] targets = new Vec3[samples * 2];
        for (int s = 0; s < samples; s++) {
            // Spreads samples evenly from the first to the last frame; Math.max avoids dividing by
            // zero with a single frame.
            Recorder.Frame f = clip.get(s * (clip.size() - 1) / Math.max(1, samples - 1));
            targets[s * 2] = new Vec3(f.x(), f.y() + 1.5, f.z());
            targets[s * 2 + 1] = new Vec3(f.x(), f.y() + 0.7, f.z());
        }

        // {distance au centre, hauteur au-dessus du centre}, dans l'ordre d'essai.
        double[][] rings = {{7.5, 4.5}, {9.5, 5.5}, {6.0, 3.5}, {11.0, 6.5},
                {5.0, 3.0}, {4.0, 2.2}, {3.0, 1.6}, {2.2, 1.2}};
        double start = random.nextDouble() * Math.PI * 2;
        Vec3 best = null;
        double bestScore = Double.NEGATIVE_INFINITY;

        for (int ring = 0; ring < rings.length; ring++) {
            double d = rings[ring][0];
            double h = rings[ring][1];
            for (int k = 0; k < 16; k++) {
                // 16 positions per ring, starting at a random angle so the chosen side varies.
                double a = start + k * Math.PI * 2 / 16;
                Vec3 pos = new Vec3(center.x + Math.cos(a) * d, center.y + h, center.z + Math.sin(a) * d);
                // Unloaded chunks are skipped so the checks never read missing terrain.
                if (!level.hasChunkAt(BlockPos.containing(pos)) || !isFree(level, pos)) {
                    continue;
                }
                int visible = 0;
                for (Vec3 t : targets) {
                    if (level.clip(new ClipContext(pos, t, ClipContext.Block.VISUAL,
                            ClipContext.Fluid.NONE, CollisionContext.empty())).getType()
                            == HitResult.Type.MISS) {
                        visible++;
                    }
                }
                // Part des points visibles, pénalisée par le rang de l'anneau.
                double score = (visible / (double) targets.length) * 10.0 - ring * 0.6;
                // Strict greater-than keeps the earliest position on a tie.
                if (score > bestScore) {
                    bestScore = score;
                    best = pos;
                }
            }
            // Stops once a ring reaches 90% visibility less its own penalty, e.g. ring 2 needs a
            // score of 7.8.
            if (bestScore >= 9.0 - ring * 0.6) {
                break; // assez visible : inutile d'aller plus loin
            }
        }

        // Used when every position was blocked or unloaded; that spot is not checked.
        return best != null ? best : center.add(0, 1.5, 0);
    }

    /** Vérifie le point et six voisins à 0,35 bloc : on ne pose jamais la caméra dans un bloc ou un liquide. */
    private static boolean isFree(Level level, Vec3 pos) {
        double m = 0.35;
        double[][] offsets = {{0, 0, 0}, {m, 0, 0}, {-m, 0, 0}, {0, m, 0}, {0, -m, 0}, {0, 0, m}, {0, 0, -m}};
        for (double[] o : offsets) {
            BlockPos bp = BlockPos.containing(pos.x + o[0], pos.y + o[1], pos.z + o[2]);
            if (!level.getBlockState(bp).getCollisionShape(level, bp).isEmpty()
                    || !level.getFluidState(bp).isEmpty()
                    || !(level.getBlockState(bp).isAir() || level.getBlockState(bp).canBeReplaced())) {
                return false;
            }
        }
        return true;
    }
}
