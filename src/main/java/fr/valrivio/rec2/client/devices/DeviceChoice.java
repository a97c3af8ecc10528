package fr.valrivio.rec2.client.devices;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * La webcam et le micro choisis, dans config/rec2/peripheriques.properties. {@code null} : jamais
 * choisi ; {@code ""} : aucun, choisi exprès ; sinon le nom DirectShow du périphérique.
 */
public final class DeviceChoice {
    private static final Logger LOGGER = LoggerFactory.getLogger("rec2");
    private static final Path FILE = FabricLoader.getInstance().getConfigDir()
            .resolve("rec2").resolve("peripheriques.properties");

    private static volatile String camera;
    private static volatile String microphone;

    private DeviceChoice() {}

    /** Relit le choix enregistré. */
    public static void load() {
        camera = null;
        microphone = null;
        if (!Files.exists(FILE)) return;
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(FILE)) {
            p.load(in);
            // A missing key stays null: never chosen.
            camera = p.getProperty("webcam");
            microphone = p.getProperty("micro");
        } catch (Exception e) {
            LOGGER.warn("Impossible de lire {}", FILE, e);
        }
    }

    public static String camera() {
        return camera;
    }

    public static String microphone() {
        return microphone;
    }

    /** Enregistre le choix ; un null laisse ce périphérique « jamais choisi ». */
    public static void save(String newCamera, String newMicrophone) {
        camera = newCamera;
        microphone = newMicrophone;
        Properties p = new Properties();
        if (newCamera != null) p.setProperty("webcam", newCamera);
        if (newMicrophone != null) p.setProperty("micro", newMicrophone);
        try {
            Files.createDirectories(FILE.getParent());
            try (Writer out = Files.newBufferedWriter(FILE)) {
                p.store(out, "REC 2 - webcam et micro");
            }
        } catch (Exception e) {
            LOGGER.error("Impossible d'enregistrer {}", FILE, e);
        }
    }
}
