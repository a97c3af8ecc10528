package fr.valrivio.rec2.client.devices;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Détection des webcams et micros, en arrière-plan au démarrage du client. Les noms sont ceux de
 * DirectShow, ceux que ffmpeg attend ensuite derrière {@code -f dshow -i video=<nom>}.
 */
public final class Devices {
    private static final Logger LOGGER = LoggerFactory.getLogger("rec2");
    /** A device line of ffmpeg's list: "[dshow @ 0x..] "Name" (video)". */
    private static final Pattern DEVICE = Pattern.compile("\"([^\"]+)\"\\s*\\((video|audio)\\)");

    /** Ce que la détection a trouvé. */
    public record Found(List<String> cameras, List<String> microphones) {}

    private static volatile CompletableFuture<Found> scan;

    private Devices() {}

    /** Lance la détection, une seule fois. */
    public static synchronized void startScan() {
        if (scan == null) {
            scan = CompletableFuture.supplyAsync(Devices::scan);
        }
    }

    /** Le résultat, ou null tant que la détection n'est pas finie. */
    public static Found resultIfReady() {
        CompletableFuture<Found> s = scan;
        return s != null && s.isDone() ? s.join() : null;
    }

    private static Found scan() {
        List<String> lines = new ArrayList<>();
        try {
            // ffmpeg prints the device list on stderr and then exits with an error, since no
            // input is opened.
            Process p = new ProcessBuilder("ffmpeg", "-hide_banner", "-list_devices", "true", "-f", "dshow", "-i", "dummy")
                    .redirectErrorStream(true)
                    .start();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            }
            p.waitFor();
        } catch (Exception e) {
            // No ffmpeg (or no DirectShow): no device.
            LOGGER.info("Périphériques : ffmpeg indisponible ({})", e.getMessage());
        }
        return parse(lines);
    }

    /** Les caméras et micros d'une liste de périphériques ffmpeg/dshow, dans leur ordre. */
    static Found parse(List<String> lines) {
        List<String> cameras = new ArrayList<>();
        List<String> microphones = new ArrayList<>();
        for (String line : lines) {
            Matcher m = DEVICE.matcher(line);
            if (m.find()) {
                (m.group(2).equals("video") ? cameras : microphones).add(m.group(1));
            }
        }
        return new Found(List.copyOf(cameras), List.copyOf(microphones));
    }
}
