package fr.valrivio.rec2.client.assistant;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs a PowerShell script as RealPopups starts its windows: {@code -EncodedCommand}, Base64 of the
 * UTF-16LE text. Off Windows, starting it fails and the caller reports the error.
 */
public final class WindowsShell {
    private WindowsShell() {}

    /** Runs the script and waits for it; returns what it printed. Throws when it can't start, fails or times out. */
    public static String run(String script, long timeout, TimeUnit unit) throws Exception {
        String encoded = Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_16LE));
        Process p = new ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive",
                "-ExecutionPolicy", "Bypass", "-WindowStyle", "Hidden", "-EncodedCommand", encoded)
                .redirectErrorStream(true)
                .start();
        // Read while it runs, so a full pipe never blocks the script.
        CompletableFuture<byte[]> output = CompletableFuture.supplyAsync(() -> readAll(p.getInputStream()));
        if (!p.waitFor(timeout, unit)) {
            p.destroyForcibly();
            throw new IllegalStateException("PowerShell timed out");
        }
        String out = new String(output.get(5, TimeUnit.SECONDS), StandardCharsets.UTF_8).trim();
        if (p.exitValue() != 0) {
            throw new IllegalStateException("PowerShell failed (" + p.exitValue() + "): " + out);
        }
        return out;
    }

    private static byte[] readAll(InputStream in) {
        try (in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            in.transferTo(out);
            return out.toByteArray();
        } catch (Exception e) {
            return new byte[0];
        }
    }
}
