package fr.valrivio.rec2.client.head;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.valrivio.rec2.client.assistant.AssistantConfig;
import fr.valrivio.rec2.client.devices.DeviceChoice;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * La tête du joueur pour le Watcher : une photo de la webcam choisie, changée en visage par le
 * service d'images d'OpenAI (la clé « OpenAI (visage) » des réglages), puis mise en page par
 * {@link HeadTexture} et enregistrée en PNG. Sans webcam ou sans clé, pas de tête : le Watcher
 * garde le visage du skin.
 */
public final class PlayerHead {
    private static final Logger LOGGER = LoggerFactory.getLogger("rec2");
    private static final String PROMPT = "Turn this webcam photo into a front view of the same person's face, "
            + "framed tightly from the top of the hair to the chin, on a plain light background, "
            + "in flat colours with few shades, like a blocky game avatar.";
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build();

    private static volatile boolean making;

    private PlayerHead() {}

    /** Makes the head once, on joining a world, when none exists yet. */
    public static void register() {
        ClientPlayConnectionEvents.JOIN.register((handler, sender, mc) -> {
            if (headTexture() == null && !making) make(AssistantConfig.get());
        });
    }

    private static Path file() {
        return FabricLoader.getInstance().getGameDir().resolve("rec2").resolve("tete_joueur.png");
    }

    /** The head page, or null until one has been made. */
    public static Path headTexture() {
        Path f = file();
        return Files.exists(f) ? f : null;
    }

    /** Webcam photo, then face, then head page; nothing without a camera or an OpenAI key. */
    private static CompletableFuture<Path> make(AssistantConfig config) {
        String camera = DeviceChoice.camera();
        String key = config.apiKey(AssistantConfig.Provider.OPENAI);
        if (camera == null || camera.isEmpty() || key.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        making = true;
        return CompletableFuture.supplyAsync(() -> {
            try {
                byte[] photo = photo(camera);
                return save(ImageIO.read(new ByteArrayInputStream(face(key, photo))));
            } catch (Exception e) {
                LOGGER.warn("Tête du joueur impossible", e);
                return null;
            } finally {
                making = false;
            }
        });
    }

    /** Builds the head page from a picture of the face and saves it where headTexture() finds it. */
    public static Path save(BufferedImage picture) throws IOException {
        if (picture == null) throw new IOException("Not an image");
        Path out = file();
        Files.createDirectories(out.getParent());
        Path tmp = out.resolveSibling(out.getFileName() + ".tmp");
        ImageIO.write(HeadTexture.build(picture).head(), "png", tmp.toFile());
        // Moved in one step, so PlayerFace never reads a half-written file.
        Files.move(tmp, out, StandardCopyOption.REPLACE_EXISTING);
        return out;
    }

    /** One frame of the webcam, as PNG, through ffmpeg's dshow. */
    private static byte[] photo(String camera) throws Exception {
        Process p = new ProcessBuilder(List.of("ffmpeg", "-hide_banner", "-loglevel", "error",
                "-f", "dshow", "-i", "video=" + camera, "-frames:v", "1", "-f", "image2pipe", "-vcodec", "png", "-"))
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        byte[] png;
        try (InputStream in = p.getInputStream()) {
            png = in.readAllBytes();
        }
        if (!p.waitFor(20, TimeUnit.SECONDS) || png.length == 0) {
            p.destroyForcibly();
            throw new IOException("No picture from the webcam");
        }
        return png;
    }

    /** OpenAI's image edit: the photo in, the face out (PNG). */
    private static byte[] face(String key, byte[] photo) throws Exception {
        String boundary = "rec2-" + UUID.randomUUID();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (String[] field : new String[][] {{"model", "gpt-image-1"}, {"prompt", PROMPT}, {"size", "1024x1024"}}) {
            body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n"
                    + field[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"image\"; filename=\"webcam.png\"\r\n"
                + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.writeBytes(photo);
        body.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder(URI.create("https://api.openai.com/v1/images/edits"))
                .timeout(Duration.ofSeconds(120))
                .header("Authorization", "Bearer " + key)
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))
                .build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (response.statusCode() / 100 != 2) {
            throw new IOException("OpenAI images: HTTP " + response.statusCode());
        }
        JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
        return Base64.getDecoder().decode(json.getAsJsonArray("data").get(0).getAsJsonObject().get("b64_json").getAsString());
    }
}
