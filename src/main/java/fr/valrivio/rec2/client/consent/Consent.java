package fr.valrivio.rec2.client.consent;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Consentement au streaming : le joueur ne voit l'écran qu'une fois, sauf s'il supprime le
 * fichier indiqué. Le fichier vit dans le dossier de config : {version, accepte, date}. Une version
 * inférieure à la version courante (ou un fichier manquant/illisible) = le consentement doit se redonner.
 */
public final class Consent {
    /** Version minimale du fichier pour que l'accord enregistré soit pris en compte. */
    public static final int VERSION = 1;

    private static final Logger LOGGER = LoggerFactory.getLogger("rec2");
    private static final Path FILE = FabricLoader.getInstance().getConfigDir()
            .resolve("rec2").resolve("consentement.properties");

    private static boolean accepted = false;

    private Consent() {}

    /** Relit l'accord depuis le fichier de config. */
    public static void load() {
        accepted = false;
        // A missing file leaves the flag false, so the disclaimer is shown again.
        if (!Files.exists(FILE)) return;
        Properties props = new Properties();
        try (Reader reader = Files.newBufferedReader(FILE)) {
            props.load(reader);
            int version = Integer.parseInt(props.getProperty("version", "0"));
            // Both conditions must hold; a file with an older version, or with "accepte" absent or
            // anything but "true", counts as not accepted.
            accepted = version >= VERSION && Boolean.parseBoolean(props.getProperty("accepte", "false"));
        } catch (IOException | NumberFormatException e) {
            LOGGER.warn("Impossible de lire {}, l'avertissement sera réaffiché", FILE, e);
        }
    }

    public static boolean isAccepted() {
        return accepted;
    }

    /** Enregistre l'accord en mémoire et dans le fichier de config. */
    public static void accept() {
        // Set before writing so the current session proceeds even if the file cannot be saved; the
        // next launch would then ask again.
        accepted = true;
        Properties props = new Properties();
        props.setProperty("version", Integer.toString(VERSION));
        props.setProperty("accepte", "true");
        props.setProperty("date", Instant.now().toString());
        try {
            // The rec2 subfolder may not exist yet; without this the writer throws on first run.
            Files.createDirectories(FILE.getParent());
            try (Writer writer = Files.newBufferedWriter(FILE)) {
                props.store(writer, "REC 2 - supprime ce fichier pour revoir l'avertissement");
            }
        } catch (IOException e) {
            LOGGER.error("Impossible d'enregistrer l'accord dans {}", FILE, e);
        }
    }
}
