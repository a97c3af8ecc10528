package fr.valrivio.rec2.client.video;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import fr.valrivio.rec2.StoryWorld;
import fr.valrivio.rec2.altar.ComputerAltar;
import fr.valrivio.rec2.client.haunt.EyeLock;
import fr.valrivio.rec2.client.haunt.LiveScreen;
import fr.valrivio.rec2.client.haunt.MMail;
import fr.valrivio.rec2.client.pc.PcEvents;
import fr.valrivio.rec2.client.pc.PcIdentity;
import fr.valrivio.rec2.haunt.WatcherSighting;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Les vidéos du Ucube.
 *
 * À la construction de l'autel de l'ordinateur, un compte à rebours de 4 à
 * 4,5 minutes démarre. À sa fin, une vidéo arrive (toast dans le HUD). Avant
 * 10 minutes de jeu, ce sont des vidéos vides (un lieu sans personne) ;
 * ensuite, des clips enregistrés du joueur.
 *
 * À temps de jeu fixe : l'Observateur apparaît au loin (15 min), un mail
 * arrive (20 min), un direct s'ajoute aux vidéos (30 min), puis le verrou
 * des yeux démarre (40 min).
 *
 * L'état est enregistré dans un fichier par monde.
 */
public final class UcubeVideos {
    private static final Logger LOGGER = LoggerFactory.getLogger("rec2");

    /** Durée d'un clip joueur : 12 s. */
    public static final int CLIP_TICKS = 240;
    /** Les 20 dernières secondes enregistrées ne sont pas reprises dans un clip. */
    private static final int SKIP_RECENT = 400;
    /** Une vidéo vide dure 15 s. */
    public static final int EMPTY_TICKS = 300;
    /** 4 à 4,5 minutes avant la première vidéo. */
    private static final int FIRST_MIN = 4800, FIRST_MAX = 5400;
    /** 4 minutes de jeu. */
    public static final int FIRST_VIDEO_MIN_TICKS = 4_800;
    /** Avant 10 minutes de jeu, les arrivées sont des vidéos vides. */
    public static final int DAY_TICKS = 12_000;
    /** 15 min de jeu : l'Observateur commence à apparaître au loin. */
    public static final int WATCHER_TICKS = 18_000;
    /** 20 min de jeu : le mail arrive. */
    public static final int MAIL_TICKS = 24_000;
    /** 30 min de jeu : le direct. */
    public static final int LIVE_TICKS = 36_000;
    /** 40 min de jeu : le verrou des yeux. */
    public static final int LOCK_TICKS = 48_000;
    /** Entre 3 et 5 minutes entre deux apparitions lointaines de l'Observateur. */
    private static final int SIGHT_GAP_MIN = 3_600, SIGHT_GAP_MAX = 6_000;
    /** Écart entre deux vidéos vides (2,5 à 3,5 min). */
    private static final int EMPTY_GAP_MIN = 3_000, EMPTY_GAP_MAX = 4_200;
    /** Écart entre deux vidéos du joueur (9 à 11 min). */
    private static final int DAY_MIN = 10_800, DAY_MAX = 13_200;
    /** Durée d'affichage du toast de nouvelle vidéo. */
    public static final long TOAST_MS = 9_000;

    private static final String FILE_NAME = "rec2_ucube.dat";
    private static final int FILE_VERSION = 4;   // 4 : mail, direct, verrou et fichier joint

    /** Une vidéo archivée = une capture de frames + ses métadonnées. */
    public static final class Video {
        public final int number;
        public long recordedAt;                  // temps réel (ms) de l'enregistrement
        public List<Recorder.Frame> clip;        // frames de la vidéo
        public boolean watched;
        /** Nombre de vues de cette vidéo (1 par défaut). */
        public int views = 1;
        /** Vidéo vide : aucun joueur dans le champ du Ucube, 15 s. */
        public final boolean empty;
        /** Vidéo en direct : sans frames, 280 ticks. */
        public final boolean live;

        Video(int number, long recordedAt, List<Recorder.Frame> clip, boolean empty) {
            this(number, recordedAt, clip, empty, false);
        }

        Video(int number, long recordedAt, List<Recorder.Frame> clip, boolean empty, boolean live) {
            this.number = number;
            this.recordedAt = recordedAt;
            this.clip = clip;
            this.empty = empty;
            this.live = live;
        }

        public int ticks() {
            // A live video has no frames and always lasts 280 ticks. An empty video holds one
            // frame but lasts EMPTY_TICKS. A player video lasts one tick per frame.
            return live ? LiveScreen.TOTAL_TICKS : empty ? EMPTY_TICKS : clip.size();
        }
    }

    private static final RandomSource RANDOM = RandomSource.create();
    private static final List<Video> videos = new ArrayList<>();
    private static Path file;
    private static int countdown = -1;          // ticks restants avant la prochaine vidéo ; -1 = inactif
    private static int emptyPlanned = -1;       // nombre de vidéos vides prévues (tiré à l'activation)
    private static int elapsed;                 // temps écoulé depuis l'activation (ticks), persistant
    private static int sightCountdown = -1;     // ticks restants jusqu'à la prochaine apparition de l'Observateur ; -1 = inactif, -2 = demande en cours
    private static boolean signPlaced;          // le panneau au prénom a été posé : les apparitions suivantes s'en passent
    private static boolean mailSent;            // le mail est arrivé
    private static boolean liveSent;            // le direct a été annoncé
    private static boolean lockDone;            // le verrou des yeux a été déclenché
    private static String mailFile = "";        // fichier joint au mail
    private static volatile boolean builtSignal;          // l'autel a été construit (peut venir du thread du serveur intégré)
    private static int saveTimer;
    private static long toastShownAt = -1;
    private static Video toastVideo;
    private static boolean pendingPlay;        // ouvrir la vidéo au prochain tick possible
    private static boolean pendingEyeLock;       // lancer le verrou des yeux au prochain tick possible

    private UcubeVideos() {
    }

    public static void register() {
        // La construction de l'autel peut être signalée depuis le serveur intégré.
        final Runnable previous = ComputerAltar.onBuilt;
        // Wraps any handler already registered, so that handler still runs first. The altar thread
        // only sets a volatile flag; the client tick reads it and does the real work.
        ComputerAltar.onBuilt = () -> {
            if (previous != null) previous.run();
            builtSignal = true;
        };

        ClientTickEvents.END_CLIENT_TICK.register(UcubeVideos::tick);

        // Loading is queued onto the client thread, so the state is never touched from the network
        // thread.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, mc) -> mc.execute(() -> load(mc)));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, mc) -> {
            // Saves before file is cleared. The order matters, because save() does nothing once
            // file is null.
            save();
            Playback.stop(mc);
            file = null;
            videos.clear();
            countdown = -1;
            emptyPlanned = -1;
            elapsed = 0;
            sightCountdown = -1;
            signPlaced = false;
            mailSent = false;
            liveSent = false;
            lockDone = false;
            mailFile = "";
            toastShownAt = -1;
            pendingPlay = false;
            pendingEyeLock = false;
            Recorder.clear();
        });

        // Toast de nouvelle vidéo, dans le HUD.
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("rec2", "ucube_toast"), UcubeUi::drawToast);

        // Commandes de test : /rec video (empty, play), mail, live, eye, watcher, pc et time.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, context) -> dispatcher.register(
                ClientCommands.literal("rec")
                        .then(ClientCommands.literal("video")
                                .executes(c -> {
                                    Video v = notifyNow(Minecraft.getInstance());
                                    if (v == null) {
                                        c.getSource().sendError(Component.translatable("rec2.video.command.not_enough_frames"));
                                        return 0;
                                    }
                                    return 1;
                                })
                                .then(ClientCommands.literal("empty")
                                        .executes(c -> {
                                            Video v = notifyEmpty(Minecraft.getInstance());
                                            if (v == null) {
                                                c.getSource().sendError(Component.translatable("rec2.video.command.no_places"));
                                                return 0;
                                            }
                                            return 1;
                                        }))
                                .then(ClientCommands.literal("play")
                                        .executes(c -> {
                                            // La vidéo la plus récente non visionnée : repli sur la dernière.
                                            pendingPlay = true;
                                            return 1;
                                        })))
                        .then(ClientCommands.literal("mail")
                                .executes(c -> {
                                    sendMail(Minecraft.getInstance());
                                    return 1;
                                }))
                        .then(ClientCommands.literal("live")
                                .executes(c -> {
                                    notifyLive(Minecraft.getInstance());
                                    return 1;
                                }))
                        .then(ClientCommands.literal("eye")
                                .executes(c -> {
                                    // Le verrou démarre au prochain tick possible.
                                    pendingEyeLock = true;
                                    return 1;
                                }))
                        .then(ClientCommands.literal("watcher")
                                .executes(c -> {
                                    // Apparition forcée, toujours avec le prénom.
                                    requestSighting(Minecraft.getInstance(), true);
                                    return 1;
                                }))
                        .then(pcEvent("menu", PcEvents.Kind.START_MENU))
                        .then(pcEvent("error", PcEvents.Kind.DATA))
                        .then(pcEvent("copy", PcEvents.Kind.DISK_COPY))
                        .then(pcEvent("cursor", PcEvents.Kind.CURSOR))
                        .then(pcEvent("webcam", PcEvents.Kind.WEBCAM))
                        .then(pcEvent("screenshot", PcEvents.Kind.SCREENSHOT))
                        .then(ClientCommands.literal("time")
                                .then(ClientCommands.argument("minutes", IntegerArgumentType.integer(0, 600))
                                        .executes(c -> {
                                            int minutes = IntegerArgumentType.getInteger(c, "minutes");
                                            // Saute à minutes de jeu : 1 min = 1200 ticks.
                                            jumpTo(minutes * 1200);
                                            c.getSource().sendFeedback(Component.translatable("rec2.video.command.time", minutes));
                                            return 1;
                                        })))
        ));
    }

    /** Sous-commande /rec pc &lt;name&gt; : déclenche un événement du PC. */
    private static LiteralArgumentBuilder<FabricClientCommandSource> pcEvent(String name, PcEvents.Kind kind) {
        return ClientCommands.literal("pc").then(ClientCommands.literal(name)
                .executes(c -> {
                    PcEvents.trigger(kind);
                    c.getSource().sendFeedback(Component.translatable("rec2.video.command.pc_event"));
                    return 1;
                }));
    }

    /** Saute à un temps de jeu donné : la prochaine vidéo arrive dans 5 s, et
     *  l'Observateur est relancé si le temps écoulé le permet. */
    private static void jumpTo(int ticks) {
        if (emptyPlanned < 0) {
            // Draws the count only once, so repeated jumps never change an existing plan.
            emptyPlanned = 2 + RANDOM.nextInt(2);   // 2 à 3 vidéos montrent le Ucube vide
        }
        elapsed = ticks;
        // Setting countdown to 100 also activates the system if it was idle, so elapsed starts
        // advancing from the chosen time.
        countdown = 100;                            // la prochaine vidéo dans 5 s
        // The sighting schedule restarts: the first sighting comes in 5 s after a jump past 15
        // minutes, and the sightings are switched off before that.
        sightCountdown = elapsed >= WATCHER_TICKS ? 100 : -1;
        save();
    }

    // --- accès en lecture ---

    /** Les vidéos, de la plus récente à la plus ancienne. */
    public static List<Video> videos() {
        // Returns a reversed copy. The internal list stays oldest first, which is the order that
        // numbering and featured() rely on.
        List<Video> out = new ArrayList<>(videos);
        Collections.reverse(out);
        return out;
    }

    public static int unwatched() {
        int n = 0;
        for (Video v : videos) if (!v.watched) n++;
        return n;
    }

    /** Vidéo mise en avant : la plus récente non visionnée, sinon la plus récente. */
    public static Video featured() {
        // Scans from the newest down, so the most recent unwatched video wins. The result is null
        // only when the list is empty.
        for (int i = videos.size() - 1; i >= 0; i--) {
            if (!videos.get(i).watched) return videos.get(i);
        }
        return videos.isEmpty() ? null : videos.get(videos.size() - 1);
    }

    /** Ticks avant la prochaine vidéo ; -1 tant que le compte à rebours n'a pas démarré. */
    public static int countdown() {
        return countdown;
    }

    /** Vidéos vides prévues au total (les 2-3 premières). */
    public static int emptyPlanned() {
        return emptyPlanned;
    }

    /** Le verrou des yeux a démarré. */
    public static boolean eyeStarted() {
        // Stays false while the start is still pending, even though lockDone is already set.
        return lockDone && !pendingEyeLock;
    }

    /** Le mail est arrivé. */
    public static boolean mailArrived() {
        return mailSent;
    }

    /** Fichier joint au mail ("" si aucun). */
    public static String mailFile() {
        return mailFile;
    }

    /** Fixe le fichier joint. */
    public static void setMailFile(String path) {
        mailFile = path == null ? "" : path;
        save();
    }

    /** Temps écoulé depuis l'activation, en ticks ; 0 si inactif. */
    public static int elapsed() {
        // Before activation elapsed may still hold a value from jumpTo(), but callers see 0 until
        // a countdown runs.
        return countdown < 0 ? 0 : elapsed;
    }

    private static int emptyCount() {
        int n = 0;
        for (Video v : videos) if (v.empty) n++;
        return n;
    }

    /** Lance un compte à rebours de 4 à 4,5 minutes (et tire le nombre de vidéos vides). */
    private static void startCountdown() {
        // Example: 4800 + [0, 600) gives 4800 to 5399 ticks, which is 4 to just under 4.5 minutes.
        countdown = FIRST_MIN + RANDOM.nextInt(FIRST_MAX - FIRST_MIN);
        if (emptyPlanned < 0) {
            emptyPlanned = 2 + RANDOM.nextInt(2);   // 2 à 3 vidéos montrent le Ucube vide
        }
    }

    /** Timestamp de l'apparition du toast (-1 = jamais). */
    static long toastShownAt() {
        return toastShownAt;
    }

    static Video toastVideo() {
        return toastVideo;
    }

    private static void tick(Minecraft mc) {
        Recorder.tick(mc);
        if (mc.player == null || mc.level == null) return;

        // /rec video play : ouvre la vidéo dès qu'aucun écran n'est affiché.
        if (pendingPlay && mc.gui.screen() == null) {
            pendingPlay = false;
            Video v = featured();
            if (v == null) v = notifyNow(mc);   // aucune vidéo encore : on en capture une
            if (v != null) SurveillanceScreen.open(mc, v, false);
        }

        // Verrou des yeux : attend que ni la surveillance ni le direct ne soient ouverts.
        if (pendingEyeLock && !(mc.gui.screen() instanceof SurveillanceScreen)
                && !(mc.gui.screen() instanceof LiveScreen) && EyeLock.readyToStart()) {
            pendingEyeLock = false;
            EyeLock.start(mc);
        }

        // Construction de l'autel : déclenche le premier compte à rebours.
        if (builtSignal) {
            builtSignal = false;
            // A signal that arrives while a countdown is already running is dropped, so building
            // the altar twice does not restart the schedule.
            if (countdown < 0) {
                startCountdown();
                LOGGER.info("Première vidéo Ucube dans {} s ({} vidéos vides d'abord)",
                        countdown / 20, emptyPlanned);
                save();
            }
        }
        // Autel déjà construit mais pas de compte à rebours : on le relance.
        if (file != null && countdown < 0 && ComputerAltar.isDone()) {
            startCountdown();
        }

        // The game clock stops while the game is paused or a playback is running. elapsed and
        // every countdown stop with it, so the stages follow active play time, not wall time.
        if (countdown < 0 || mc.isPaused() || Playback.isActive()) return;
        if (countdown > 0) countdown--;
        elapsed++;
        tickSighting(mc);
        tickStages(mc);
        // A retry after a failure uses the same emptyTurn test, so it can switch from an empty
        // video to a player clip once 10 minutes have passed.
        if (countdown == 0) {
            boolean emptyTurn = elapsed < DAY_TICKS;
            // Avant 10 min de jeu : vidéos vides ; ensuite, des clips du joueur.
            if ((emptyTurn ? notifyEmpty(mc) : notifyNow(mc)) != null) {
                if (emptyTurn) {
                    int gap = EMPTY_GAP_MIN + RANDOM.nextInt(EMPTY_GAP_MAX - EMPTY_GAP_MIN);
                    // An empty-video gap never reaches past the 10-minute mark. For example, with
                    // elapsed 10000 and gap 3000, the total of 13000 is at least 12000, so
                    // countdown = max(200, 2000) = 2000. The next arrival then lands at 12000,
                    // which is a player-clip turn.
                    countdown = elapsed + gap < DAY_TICKS ? gap : Math.max(200, DAY_TICKS - elapsed);
                } else {
                    countdown = DAY_MIN + RANDOM.nextInt(DAY_MAX - DAY_MIN);
                }
            } else {
                // Pas de clip ni de lieu disponible : on retente dans 10 s.
                countdown = 200;
            }
            save();
        }
        // Sauvegarde périodique, toutes les 60 s de temps actif.
        if (++saveTimer >= 1200) {
            saveTimer = 0;
            save();
        }
    }

    /** Étapes à temps de jeu fixe : mail, direct, verrou. Chacune n'a lieu qu'une fois. */
    private static void tickStages(Minecraft mc) {
        if (!mailSent && elapsed >= MAIL_TICKS) {
            sendMail(mc);
        }
        if (!liveSent && elapsed >= LIVE_TICKS) {
            notifyLive(mc);
        }
        // Dès le direct, la voix du verrou est préchargée.
        if (!lockDone && elapsed >= LIVE_TICKS) {
            EyeLock.preloadVoice();
        }
        if (!lockDone && elapsed >= LOCK_TICKS) {
            // lockDone is set before the lock actually starts. pendingEyeLock carries the start
            // across ticks until the screens allow it.
            lockDone = true;
            pendingEyeLock = true;   // lancé au prochain tick possible
            save();
        }
    }

    /** Envoie le mail (20 min de jeu, ou /rec mail). */
    public static void sendMail(Minecraft mc) {
        mailSent = true;
        MMail.arrive(mc);
        save();
    }

    /** Annonce le direct (30 min de jeu, ou /rec live) : une vidéo sans frames. */
    public static Video notifyLive(Minecraft mc) {
        // The flag is set even for the test command, so the timed stage will not announce a second
        // live video.
        liveSent = true;
        Video v = new Video(videos.size() + 1, System.currentTimeMillis(),
                new ArrayList<>(), false, true);
        announce(mc, v);
        return v;
    }

    /** Apparitions lointaines de l'Observateur, toutes les 3 à 5 min à partir de 15 min de jeu. */
    private static void tickSighting(Minecraft mc) {
        // Only -1 is promoted to 0 here. The value -2 (request in flight) is left alone and
        // returns on the next line until the server answers.
        if (sightCountdown == -1 && elapsed >= WATCHER_TICKS) {
            sightCountdown = 0;      // à 15 min de jeu : première apparition
        }
        if (sightCountdown < 0) return;
        if (sightCountdown > 0) {
            sightCountdown--;
            return;
        }
        // sightCountdown stays at 0, so the request is simply tried again on the next tick.
        if (mc.gui.screen() != null) return;   // jamais pendant un écran : réessayé au tick suivant
        requestSighting(mc, false);
    }

    /** Demande une apparition lointaine au serveur intégré. Le prénom n'est joint que
     *  si l'apparition est forcée ou si le panneau n'a pas encore été posé. */
    private static void requestSighting(Minecraft mc, boolean forced) {
        MinecraftServer server = mc.getSingleplayerServer();
        if (server == null || mc.player == null) return;
        UUID id = mc.player.getUUID();
        // The first name is sent until a sign has been placed, and after that only for forced
        // sightings.
        String name = (forced || !signPlaced) ? PcIdentity.firstName() : null;
        // A forced request leaves the schedule untouched, so /rec watcher does not delay or reset
        // the regular sightings.
        if (!forced) sightCountdown = -2;   // marque la demande en cours
        // The spawn runs on the integrated server's thread. Every change to this class's state is
        // posted back with mc.execute, because that state belongs to the client thread.
        server.execute(() -> {
            boolean ok = WatcherSighting.spawnFor(server.getPlayerList().getPlayer(id),
                    name, () -> mc.execute(() -> {
                        // This callback runs on the server thread, so the flag is set through the
                        // client thread.
                        signPlaced = true;
                        save();
                    }));
            if (ok) LOGGER.info("L'Observateur apparaît au loin");
            if (!forced) {
                mc.execute(() -> {
                    // Réussite : prochaine apparition dans 3 à 5 min ; échec : nouvel essai dans 30 s.
                    sightCountdown = ok ? SIGHT_GAP_MIN + RANDOM.nextInt(SIGHT_GAP_MAX - SIGHT_GAP_MIN) : 600;
                    save();
                });
            }
        });
    }

    /** Capture une vidéo à partir d'un clip enregistré du joueur. Retourne null s'il
     *  n'y a pas encore assez de matière enregistrée. */
    public static Video notifyNow(Minecraft mc) {
        if (mc.level == null) return null;
        List<Recorder.Frame> clip = Recorder.pickClip(mc.level, CLIP_TICKS, SKIP_RECENT);
        if (clip == null) return null;
        List<Recorder.Frame> all = Recorder.snapshot();
        // lastIndexOf matches by equals, so the recording timestamp depends on the frame still
        // being in the snapshot.
        int index = all.lastIndexOf(clip.get(0));
        // ago is in ticks. At 50 ms per tick, the fallback of 400 + 240 = 640 ticks dates the
        // video 32000 ms in the past.
        long ago = index < 0 ? (SKIP_RECENT + CLIP_TICKS) : (all.size() - index);
        // Numbers are the list size plus one, so they stay in step with the list order only as
        // long as videos are only ever appended.
        Video v = new Video(videos.size() + 1, System.currentTimeMillis() - ago * 50L, clip, false);
        announce(mc, v);
        return v;
    }

    /** Capture une vidéo vide : un lieu sans personne, qui n'est pas déjà montré
     *  dans une autre vidéo vide. Retourne null si aucun lieu n'est trouvé. */
    public static Video notifyEmpty(Minecraft mc) {
        if (mc.level == null || mc.player == null) return null;
        List<double[]> avoid = new ArrayList<>();
        for (Video v : videos) {
            // The single frame of an empty video is its filmed place. Its position is passed as a
            // spot to avoid, so the same place is not shown twice.
            if (v.empty && !v.clip.isEmpty()) {
                Recorder.Frame f = v.clip.get(0);
                avoid.add(new double[]{f.x(), f.y(), f.z()});
            }
        }
        Recorder.Spot spot = Recorder.pickPlace(mc.level, mc.player.getX(), mc.player.getY(), mc.player.getZ(), avoid, RANDOM);
        if (spot == null) return null;
        Video v = new Video(videos.size() + 1, spot.realTime(), placeClip(spot), true);
        announce(mc, v);
        return v;
    }

    /** Clip d'un lieu vide : un seul frame, immobile. */
    static List<Recorder.Frame> placeClip(Recorder.Spot spot) {
        List<Recorder.Frame> clip = new ArrayList<>(1);
        clip.add(new Recorder.Frame(spot.dimension(), spot.x(), spot.y(), spot.z(),
                spot.yRot(), 0f, spot.yRot(), spot.yRot(), Pose.STANDING, false, false, "", ""));
        return clip;
    }

    private static void announce(Minecraft mc, Video v) {
        // Appending is what makes the video the newest. The toast fields are only read by the HUD
        // drawer.
        videos.add(v);
        // Toast non bloquant : timestamp posé, le HUD le dessine (UcubeUi.drawToast).
        toastVideo = v;
        toastShownAt = Util.getMillis();
        mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_CHIME.value(), 1.6f, 0.7f));
        mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_BELL.value(), 1.2f, 0.35f));
        LOGGER.info("Nouvelle vidéo Ucube n°{} ({}, {} ticks)", v.number,
                v.live ? "direct" : (v.empty ? "vide" : "joueur filmé"), v.ticks());
        save();
    }

    // --- persistance (un fichier par monde) ---

    private static void load(Minecraft mc) {
        // Everything is reset before any early return. Outside a story world file stays null, so
        // every save() does nothing for that session.
        file = null;
        videos.clear();
        countdown = -1;
        emptyPlanned = -1;
        elapsed = 0;
        sightCountdown = -1;
        signPlaced = false;
        mailSent = false;
        liveSent = false;
        lockDone = false;
        mailFile = "";

        MinecraftServer server = mc.getSingleplayerServer();
        if (server == null) return;
        Path root = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
        if (!StoryWorld.active()) return;
        file = root.resolve(FILE_NAME);
        // A missing file is a fresh world: all the defaults set above stay in place.
        if (!Files.exists(file)) return;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            int version = in.readInt();
            // An unknown version keeps the reset defaults, but file stays set. The next save()
            // then writes the current format over it.
            if (version < 1 || version > FILE_VERSION) return;
            // Fields are read in exactly the order save() writes them, and guarded by the version
            // that introduced them. Adding a field means bumping FILE_VERSION and reading it
            // behind a new version check.
            countdown = in.readInt();
            emptyPlanned = version >= 2 ? in.readInt() : -1;
            if (version >= 3) {             // avant v3 : temps de jeu absent, recalculé plus bas
                elapsed = in.readInt();
                sightCountdown = in.readInt();
                signPlaced = in.readBoolean();
            }
            if (version >= 4) {
                mailSent = in.readBoolean();
                liveSent = in.readBoolean();
                lockDone = in.readBoolean();
                mailFile = in.readUTF();
            }
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                int number = in.readInt();
                long at = in.readLong();
                boolean watched = in.readBoolean();
                int views = in.readInt();
                // The && short-circuits, so no byte is read for version 1 files, which have no
                // such field. Reading it anyway would shift every field that follows.
                boolean empty = version >= 2 && in.readBoolean();   // v1 : aucune vidéo vide
                // Same short-circuit rule: the live flag exists only from version 4.
                boolean live = version >= 4 && in.readBoolean();
                int frames = in.readInt();
                // The frame count comes from the file and is used directly as the list capacity.
                List<Recorder.Frame> clip = new ArrayList<>(frames);
                for (int k = 0; k < frames; k++) {
                    clip.add(new Recorder.Frame(in.readUTF(), in.readDouble(), in.readDouble(), in.readDouble(),
                            in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), pose(in.readUTF()),
                            in.readBoolean(), in.readBoolean(), in.readUTF(), in.readUTF()));
                }
                Video v = new Video(number, at, clip, empty, live);
                v.watched = watched;
                v.views = views;
                videos.add(v);
            }
            // Version 1 files have no planned count. A countdown that is running with no videos
            // yet gets 2 to 3 empty videos; otherwise no empty videos are planned.
            if (version == 1 && countdown >= 0) {
                emptyPlanned = videos.isEmpty() ? 2 + RANDOM.nextInt(2) : 0;
            }
            if (version < 3) {
                // Estimation grossière du temps de jeu pour les anciens fichiers.
                boolean player = videos.stream().anyMatch(v -> !v.empty);
                // Any player clip implies at least 10 minutes of play. Empty videos only imply the
                // first countdown, 4 minutes. No videos means 0.
                elapsed = player ? DAY_TICKS : (videos.isEmpty() ? 0 : FIRST_MIN);
            }
            // The server answer for an in-flight request is lost with the session. Going back to 0
            // asks again on the next tick instead of waiting forever on -2.
            if (sightCountdown == -2) {
                sightCountdown = 0;   // une demande en cours est relancée au prochain tick
            }
        } catch (Exception e) {
            LOGGER.warn("Impossible de lire {}", file, e);
        }
    }

    /** Pose nommée, ou {@link Pose#STANDING} si le nom est inconnu. */
    private static Pose pose(String name) {
        try {
            // Pose names are stored with name(). A name this version does not know falls back to
            // standing instead of failing the whole load.
            return Pose.valueOf(name);
        } catch (Exception e) {
            return Pose.STANDING;
        }
    }

    public static void save() {
        Path target = file;
        if (target == null) return;
        // The write order here is the file format and must mirror load(). Every field is always
        // written, so every saved file is at the current version.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(target)))) {
            out.writeInt(FILE_VERSION);
            out.writeInt(countdown);
            out.writeInt(emptyPlanned);
            out.writeInt(elapsed);
            out.writeInt(sightCountdown);
            out.writeBoolean(signPlaced);
            out.writeBoolean(mailSent);
            out.writeBoolean(liveSent);
            // A lock still waiting to start is saved as not done, so it is set again on the next
            // load.
            out.writeBoolean(eyeStarted());
            out.writeUTF(mailFile);
            out.writeInt(videos.size());
            for (Video v : videos) {
                out.writeInt(v.number);
                out.writeLong(v.recordedAt);
                out.writeBoolean(v.watched);
                out.writeInt(v.views);
                out.writeBoolean(v.empty);
                out.writeBoolean(v.live);
                out.writeInt(v.clip.size());
                for (Recorder.Frame f : v.clip) {
                    out.writeUTF(f.dimension());
                    out.writeDouble(f.x());
                    out.writeDouble(f.y());
                    out.writeDouble(f.z());
                    out.writeFloat(f.yRot());
                    out.writeFloat(f.xRot());
                    out.writeFloat(f.headRot());
                    out.writeFloat(f.bodyRot());
                    out.writeUTF(f.pose().name());
                    out.writeBoolean(f.swingStart());
                    out.writeBoolean(f.offHand());
                    out.writeUTF(f.mainItem());
                    out.writeUTF(f.offItem());
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Impossible d'enregistrer {}", target, e);
        }
    }

}
