/*
 * Keeps a rolling record of small gameplay thumbnails. A client tick hook counts ticks only while
 * the player is in the overworld with no open screen, no playback and no pause. Every EVERY ticks
 * it asks for a screenshot, and the callback hands the image to a background task that downscales
 * it with shrink and stores it through add. The synchronized methods guard the ring, which that
 * task writes and readers read, and busy allows only one screenshot in flight. Disconnecting
 * empties the ring.
 */
package fr.valrivio.rec2.client.warroom;

import com.mojang.blaze3d.platform.NativeImage;

import fr.valrivio.rec2.client.video.Playback;

import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.world.level.Level;

/**
 * Low-res screen ring buffer, filled while playing in the overworld.
 */
public final class GameplayCapture {
    private GameplayCapture() {}

    public static final int W = 128;
    public static final int H = 72;
    /** Storage cadence: one frame every 5 client ticks. */
    public static final int EVERY = 5;
    /** Three minutes of frames at 20 ticks per second. */
    public static final int CAPACITY = 720;

    private static final byte[][] frames = new byte[CAPACITY][];
    private static int head;
    private static int size;
    private static int timer;
    private static volatile boolean busy;

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(GameplayCapture::tick);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, mc) -> clear());
    }

    public static synchronized void clear() {
        for (int i = 0; i < CAPACITY; i++) frames[i] = null;
        head = 0;
        size = 0;
    }

    public static synchronized int size() {
        return size;
    }

    /** Frame at an offset (0 = oldest). Packed RGB thumbnail, W x H. */
    public static synchronized byte[] frame(int offset) {
        if (size == 0) return null;
        // The oldest frame sits at head - size, wrapped into the array. The offset is first
        // reduced modulo size, so an offset of size resolves to the oldest frame and -1 to the
        // newest. Example: head 2, size 720, offset 0 gives index 2.
        return frames[Math.floorMod(head - size + Math.floorMod(offset, size), CAPACITY)];
    }

    private static synchronized void add(byte[] rgb) {
        frames[head] = rgb;
        head = (head + 1) % CAPACITY;
        // Once the ring is full, head has just overwritten the oldest slot, so size stays at
        // CAPACITY.
        size = Math.min(size + 1, CAPACITY);
    }

    private static void tick(Minecraft mc) {
        if (mc.level == null || mc.player == null) return;
        if (mc.level.dimension() != Level.OVERWORLD) return;
        // Only while actually playing: no open screen, no playback, not paused.
        if (mc.gui.screen() != null || Playback.isActive() || mc.isPaused()) return;
        // The timer keeps climbing while a capture is in flight, so the first tick after it
        // finishes captures at once.
        if (++timer < EVERY || busy) return;
        timer = 0;
        busy = true;
        try {
            Screenshot.takeScreenshot(mc.gameRenderer.mainRenderTarget(), image ->
                    CompletableFuture.runAsync(() -> {
                        try {
                            add(shrink(image));
                        } finally {
                            image.close();
                            // Cleared only after the image is shrunk and closed, whether or not
                            // add succeeded.
                            busy = false;
                        }
                    }));
        } catch (Exception e) {
            // If the screenshot call throws, no callback will reset the flag, so it is cleared
            // here.
            busy = false;
        }
    }

    /** Box-averaged downscale of the native frame to W x H, packed as RGB. */
    private static byte[] shrink(NativeImage image) {
        int sw = image.getWidth();
        int sh = image.getHeight();
        byte[] out = new byte[W * H * 3];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                int r = 0;
                int g = 0;
                int b = 0;
                // 2x2 samples per target pixel, averaged.
                for (int k = 0; k < 4; k++) {
                    // Two samples per axis, at a quarter and three quarters of each source block.
                    // Example: with a 1920-wide source and x 0, samples land at 3 and 11 of a
                    // 15-pixel block.
                    int sx = Math.min(sw - 1, (int) ((x + 0.25 + (k & 1) * 0.5) * sw / W));
                    int sy = Math.min(sh - 1, (int) ((y + 0.25 + (k >> 1) * 0.5) * sh / H));
                    int argb = image.getPixel(sx, sy);
                    r += (argb >> 16) & 0xff;
                    g += (argb >> 8) & 0xff;
                    b += argb & 0xff;
                }
                int i = (y * W + x) * 3;
                out[i] = (byte) (r / 4);
                out[i + 1] = (byte) (g / 4);
                out[i + 2] = (byte) (b / 4);
            }
        }
        return out;
    }
}
