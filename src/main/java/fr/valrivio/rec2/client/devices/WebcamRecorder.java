package fr.valrivio.rec2.client.devices;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Enregistre quelques secondes de la webcam choisie, en arrière-plan, dans le dossier rec2 du jeu. */
public final class WebcamRecorder {
    private static final Logger LOGGER = LoggerFactory.getLogger("rec2");

    private WebcamRecorder() {}

    /** Le fichier d'un enregistrement de ce nom. */
    public static Path file(String name) {
        return FabricLoader.getInstance().getGameDir().resolve("rec2").resolve(name + ".mp4");
    }

    /**
     * Filme {@code seconds} secondes dans {@code rec2/<name>.mp4}. Le futur donne le fichier, ou null
     * sans webcam choisie ou si l'enregistrement échoue.
     */
    public static CompletableFuture<Path> record(int seconds, String name) {
        String camera = DeviceChoice.camera();
        if (camera == null || camera.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        Path out = file(name);
        return CompletableFuture.supplyAsync(() -> {
            try {
                Files.createDirectories(out.getParent());
                Process p = new ProcessBuilder(List.of(
                        "ffmpeg", "-hide_banner", "-loglevel", "error", "-y",
                        "-f", "dshow", "-i", "video=" + camera,
                        "-t", Integer.toString(seconds), "-vf", "scale=-2:480", "-pix_fmt", "yuv420p",
                        out.toString()))
                        .redirectErrorStream(true)
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .start();
                if (!p.waitFor(seconds + 30L, TimeUnit.SECONDS)) {
                    p.destroyForcibly();
                    return null;
                }
                return p.exitValue() == 0 && Files.exists(out) ? out : null;
            } catch (Exception e) {
                LOGGER.warn("Webcam : enregistrement « {} » impossible", name, e);
                return null;
            }
        });
    }
}
