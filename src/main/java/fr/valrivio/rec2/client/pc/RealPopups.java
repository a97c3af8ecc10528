package fr.valrivio.rec2.client.pc;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.resources.language.I18n;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Les messages de l'ordinateur du joueur (erreur, copie, capture, webcam)
 * s'affichent en vraie fenêtre Windows, lancée par un script PowerShell
 * embarqué dans les ressources.
 *
 * <p>Le PID de Minecraft est transmis au script, et {@link #kill()} tue
 * immédiatement la fenêtre en cours. Ailleurs que sous Windows, ou en cas
 * d'échec, {@link #show} retourne false et l'affichage reste dans le jeu.
 */
public final class RealPopups {

    /**
     * Shares the "rec2" logger name with the rest of the mod rather than using a per-class logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("rec2");

    /** Actif par défaut sous Windows seulement. */
    public static volatile boolean enabled = System.getProperty("os.name", "")
            .toLowerCase(Locale.ROOT).startsWith("windows");

    /**
     * Only the last started process is kept; show() refuses to start another while this one is
     * alive.
     */
    private static volatile Process running;

    private RealPopups() {}

    /** Vrai si une fenêtre est encore à l'écran. */
    public static boolean running() {
        // Read once into a local so another thread cannot null or swap the field between the two
        // checks.
        Process p = running;
        return p != null && p.isAlive();
    }

    /** Referme immédiatement la fenêtre en cours. */
    public static void kill() {
        Process p = running;
        if (p != null && p.isAlive()) {
            // The script may start child processes, so they are killed first; killing the parent
            // alone could leave them on screen.
            p.descendants().forEach(ProcessHandle::destroyForcibly);
            p.destroyForcibly();
        }
    }

    /** Lance la fenêtre associée à l'événement. Retourne false si on doit replomber. */
    public static boolean show(PcEvents.Kind kind) {
        // At most one window at a time: a second event while one is showing is drawn in the game
        // instead.
        if (!enabled || running()) {
            return false;
        }
        String name;
        switch (kind) {
            case DATA -> name = "erreur";
            case DISK_COPY -> name = "copie";
            case SCREENSHOT -> name = "capture";
            case WEBCAM -> name = "webcam";
            default -> {
                // Les autres événements restent dessinés dans le jeu.
                return false;
            }
        }
        try {
            // The shared script is prepended to each event script; if either resource is missing,
            // nothing is launched.
            String common = resource("_commun");
            String body = resource(name);
            if (common == null || body == null) {
                return false;
            }
            String script = common + System.lineSeparator() + body;
            // -EncodedCommand expects Base64 of UTF-16LE text; any other charset would make
            // PowerShell read garbage.
            String encoded = Base64.getEncoder()
                    .encodeToString(script.getBytes(StandardCharsets.UTF_16LE));
            // -STA is required for PowerShell window code; -WindowStyle Hidden hides the console
            // so only the script's own window appears.
            ProcessBuilder pb = new ProcessBuilder(
                    "powershell.exe", "-NoProfile", "-NonInteractive",
                    "-ExecutionPolicy", "Bypass", "-WindowStyle", "Hidden", "-STA",
                    "-EncodedCommand", encoded);
            // The script receives the game's PID through the environment rather than as an
            // argument.
            pb.environment().put("REC2_PID", Long.toString(ProcessHandle.current().pid()));
            // Each text goes to an environment variable prefixed with REC2_T_, e.g. TITLE becomes
            // REC2_T_TITLE.
            texts(kind).forEach((k, v) -> pb.environment().put("REC2_T_" + k, v));
            pb.redirectErrorStream(true);
            // Output is discarded so the child can never block on a full pipe that nobody reads.
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            running = pb.start();
            return true;
        } catch (Exception e) {
            // Any failure here, such as PowerShell being absent, falls back to in-game display
            // rather than propagating.
            LOGGER.warn("Fenêtre Windows impossible ({}), affichage dans le jeu", name, e);
            return false;
        }
    }

    /** Les textes localisés que la fenêtre doit afficher. */
    private static Map<String, String> texts(PcEvents.Kind kind) {
        Map<String, String> t = new HashMap<>();
        switch (kind) {
            case DATA -> {
                t.put("TITLE", I18n.get("rec2.pc.event.system_error"));
                t.put("QUESTION", I18n.get("rec2.pc.event.data_question1")
                        + " " + I18n.get("rec2.pc.event.data_question2"));
                t.put("TOO_LATE", I18n.get("rec2.pc.event.too_late1") + "\n"
                        + I18n.get("rec2.pc.event.too_late2"));
            }
            case DISK_COPY -> {
                t.put("TITLE", I18n.get("rec2.pc.event.copying"));
                // "{n}" and "{p}" are passed as format arguments so the placeholders survive
                // translation for the script to fill in.
                t.put("HEADER", I18n.get("rec2.pc.real.copy_header", "{n}"));
                t.put("CANCEL", I18n.get("rec2.pc.real.cancel"));
                t.put("CANT_CANCEL", I18n.get("rec2.pc.real.cant_cancel"));
                t.put("LEFT", I18n.get("rec2.pc.real.time_left", "{p}"));
                t.put("DONE", I18n.get("rec2.pc.event.copy_done1"));
                t.put("DONE_TITLE", I18n.get("rec2.pc.event.copy_done"));
            }
            case SCREENSHOT -> {
                t.put("TITLE", I18n.get("rec2.pc.event.screenshot"));
                t.put("SAVED", I18n.get("rec2.pc.event.screenshot_saved"));
                // A random three-digit number from 100 to 999.
                t.put("FILE", I18n.get("rec2.pc.event.screenshot_file", 100 + new Random().nextInt(900)));
            }
            case WEBCAM -> {
                t.put("TITLE", I18n.get("rec2.pc.event.webcam"));
                t.put("TEXT", I18n.get("rec2.pc.event.webcam_in_use")
                        + " " + I18n.get("rec2.pc.event.webcam_process"));
            }
            default -> {}
        }
        return t;
    }

    /**
     * Returns null when the resource is absent; reads it as UTF-8.
     */
    private static String resource(String name) throws IOException {
        try (InputStream in = RealPopups.class.getResourceAsStream(
                "/assets/rec2/popups/" + name + ".ps1")) {
            return in == null ? null
                    : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
