/*
 * In the development environment only, polls a skin folder under the game directory on every
 * twentieth call to tick, prefers the slim file over the wide one, and reloads a 64×64 PNG into a
 * new dynamic texture whenever the chosen file or its modification time changes. Static state
 * shared by tick, load and release records the loaded file, its timestamp, the registered
 * identifier and the texture and model type that texture() and model() hand to callers. Removing
 * both files releases the texture, so texture() returns null again.
 */
package fr.valrivio.rec2.client.dev;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SKIN DE DEV — environnement de développement uniquement. Un PNG 64×64 placé
 * dans le dossier `skin/` du jeu remplace la texture du joueur :
 *
 *   - `skin.png`      → modèle large ;
 *   - `skin_slim.png` → modèle fin (priorité sur skin.png).
 *
 * Rafraîchissement à la volée : la texture est rechargée quand le fichier
 * change de date. Sans fichier, le skin par défaut est utilisé.
 */
public final class DevSkin {
    private static final Logger LOGGER = LoggerFactory.getLogger("rec2");
    private static final Path FOLDER = FabricLoader.getInstance().getGameDir().resolve("skin");
    private static final Path WIDE_FILE = FOLDER.resolve("skin.png");
    private static final Path SLIM_FILE = FOLDER.resolve("skin_slim.png");

    private static ClientAsset.Texture texture;
    private static PlayerModelType model = PlayerModelType.WIDE;

    private static Identifier registered;
    /**
     * Together with loadedStamp, identifies the last file read; a change in either one triggers a
     * reload.
     */
    private static Path loadedFile;
    private static long loadedStamp = -1;
    /**
     * Appended to each registered identifier so every reload gets a new id, e.g. dev_skin/0, then
     * dev_skin/1.
     */
    private static int generation = 0;
    private static int tickCounter = 0;

    private DevSkin() {}

    public static boolean enabled() {
        return FabricLoader.getInstance().isDevelopmentEnvironment();
    }

    /** Null si aucun skin de dev n'est chargé. */
    public static ClientAsset.Texture texture() {
        return texture;
    }

    public static PlayerModelType model() {
        return model;
    }

    /** Vérifie le fichier une fois par seconde environ. */
    public static void tick(Minecraft mc) {
        // When enabled, calls 0, 20, 40 and so on pass and all others return; when disabled the
        // counter is not advanced.
        if (!enabled() || tickCounter++ % 20 != 0) {
            return;
        }
        try {
            // Failure here, or in any read below, is caught and logged, and the next check
            // retries.
            Files.createDirectories(FOLDER);
            Path file = Files.exists(SLIM_FILE) ? SLIM_FILE
                    : Files.exists(WIDE_FILE) ? WIDE_FILE : null;
            if (file == null) {
                if (texture != null) {
                    LOGGER.info("Skin de dev retiré : skin par défaut");
                    release(mc);
                }
                return;
            }
            long stamp = Files.getLastModifiedTime(file).toMillis();
            // Same file with the same timestamp means nothing changed since the last load.
            if (file.equals(loadedFile) && stamp == loadedStamp) {
                return;
            }
            // Recorded before loading, so a file that is rejected or fails to decode is not read
            // again until its modification time changes.
            loadedFile = file;
            loadedStamp = stamp;
            load(mc, file);
        } catch (Exception e) {
            LOGGER.warn("Impossible de lire le skin de dev", e);
        }
    }

    private static void load(Minecraft mc, Path file) throws Exception {
        NativeImage image;
        try (InputStream in = Files.newInputStream(file)) {
            image = NativeImage.read(in);
        }
        // A wrong size leaves the previous texture in place; only the new image is closed.
        if (image.getWidth() != 64 || image.getHeight() != 64) {
            LOGGER.warn("Skin de dev ignoré : {} fait {}x{}, il faut un skin 64x64", 
                    file.getFileName(), image.getWidth(), image.getHeight());
            image.close();
            return;
        }
        // Frees the previous texture before the new one is registered under a fresh id.
        release(mc);
        Identifier id = Identifier.fromNamespaceAndPath("rec2", "dev_skin/" + generation++);
        mc.getTextureManager().register(id, new DynamicTexture(id::toString, image));
        registered = id;
        texture = new ClientAsset.ResourceTexture(id, id);
        model = file.equals(SLIM_FILE) ? PlayerModelType.SLIM : PlayerModelType.WIDE;
        LOGGER.info("Skin de dev chargé : {} (modèle {})", file.getFileName(), model.getSerializedName());
    }

    private static void release(Minecraft mc) {
        texture = null;
        // The exposed texture is cleared even when no id is registered.
        if (registered != null) {
            mc.getTextureManager().release(registered);
            registered = null;
        }
    }
}
