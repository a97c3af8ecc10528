package fr.valrivio.rec2.client.glitch;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.language.I18n;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lance la mini-appli de glitch ({@link ScreenGlitch}) dans une JVM séparée.
 * Réutilise le classpath courant.
 */
public final class GlitchLauncher {

    private static final Logger LOGGER = LoggerFactory.getLogger("rec2");
    /** Si vrai, aucun lancement n'a lieu. */
    public static volatile boolean disabled = false;
    /** Compteur de lancements, observable pour le debug. */
    public static volatile int launchCount = 0;

    /** Moment (System.currentTimeMillis) où l'œil est apparu (signal OEIL). 0 = pas encore. */
    public static volatile long eyeShownAt = 0;
    /** Vrai tant que le process du launcher est encore en vie (lecteur du signal OEIL). */
    public static volatile boolean eyeRunning = false;

    private GlitchLauncher() {}

    public static void launch(long durationMs) {
        start(List.of(Long.toString(durationMs)));
    }

    /** Lance le glitch suivi de l'œil ({@link ScreenGlitch}) et horodate l'apparition de l'œil
     *  (signal OEIL lu sur la sortie du process). */
    public static void launchEye(long glitchMs, long eyeMs) {
        // Reset before launching so a timestamp from an earlier run is never read as this one.
        eyeShownAt = 0;
        eyeRunning = false;
        Process p = start(List.of("--oeil", Long.toString(glitchMs), Long.toString(eyeMs)), true);
        if (p == null) return;
        // Set only once a process actually exists. The reader thread clears it when output ends.
        eyeRunning = true;
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line;
                while ((line = in.readLine()) != null) {
                    // Only the first OEIL line counts, so later lines cannot move the timestamp.
                    if (line.trim().equals("OEIL") && eyeShownAt == 0) eyeShownAt = System.currentTimeMillis();
                }
            } catch (Exception ignored) {
                // process tué/échec : voir eyeRunning
            } finally {
                // Cleared in finally, so it drops both at normal end of stream and when reading
                // fails.
                eyeRunning = false;
            }
        }, "rec2-oeil-signal");
        // Daemon, so a child process that is still running cannot keep the client JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    private static void start(List<String> args) {
        start(args, false);
    }

    private static Process start(List<String> args, boolean readOutput) {
        // Counted before the disabled check, so launchCount counts attempts, not processes.
        launchCount++;
        if (disabled) return null;
        try {
            Path javaHome = Paths.get(System.getProperty("java.home"));
            // javaw.exe exists only on Windows. Elsewhere this falls back to bin/java.
            Path javaExe = javaHome.resolve("bin").resolve("javaw.exe"); // sans console sous Windows
            if (!Files.exists(javaExe)) javaExe = javaHome.resolve("bin").resolve("java");

            // The classpath is only the location ScreenGlitch was loaded from. The child can use
            // only classes found there, plus the JDK.
            String classpath = Paths.get(ScreenGlitch.class.getProtectionDomain().getCodeSource()
                    .getLocation().toURI()).toString();

            List<String> command = new ArrayList<>(List.of(
                    javaExe.toString(),
                    "-Djava.awt.headless=false",
                    "-Dsun.java2d.uiScale=1",
                    "-cp", classpath,
                    ScreenGlitch.class.getName()
            ));
            command.addAll(args);
            // Texte traduit dans la langue du client, transmis à la mini-appli.
            command.add("--text=" + I18n.get("rec2.glitch.text"));
            ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
            // stderr is merged into stdout. Unless the caller reads it, output is discarded so the
            // child never blocks on a full pipe.
            if (!readOutput) pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            return pb.start();
        } catch (Exception e) {
            LOGGER.warn("Impossible de lancer le glitch d'écran", e);
            return null;
        }
    }
}
