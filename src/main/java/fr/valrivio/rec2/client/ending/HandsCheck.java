/*
 * Decides whether the player has both hands raised, using webcam frames or an injected still
 * frame. start launches ffmpeg, whose raw RGB output a reader thread stores in latest, and a
 * second thread runs PoseDetector on each new frame to count consecutive hands-up detections.
 * handsUp answers from a forced flag first, then from that count once pose tracking has produced a
 * result, and otherwise from a motion comparison against a baseline frame set by takeReference.
 */
package fr.valrivio.rec2.client.ending;

import fr.valrivio.rec2.client.devices.DeviceChoice;

import java.io.DataInputStream;
import java.io.EOFException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HandsCheck {
    private static final Logger LOGGER = LoggerFactory.getLogger("rec2");

    /**
     * Each frame is W x H pixels at 3 bytes each, so 256 * 144 * 3 = 110592 bytes; the ffmpeg
     * filter below crops to exactly this size.
     */
    public static final int W = 256;
    public static final int H = 144;
    private static final int NEEDED = 4;

    /**
     * Static switches set from outside: forceHandsUp makes handsUp return true, cameraDisabled
     * keeps start from opening the camera, and a non-null fakeFrame replaces the camera with that
     * single frame.
     */
    public static volatile boolean forceHandsUp;
    public static volatile boolean cameraDisabled;
    public static volatile byte[] fakeFrame;

    private Process ffmpeg;
    private volatile boolean running;
    private volatile byte[] latest;
    /**
     * Count of frames received; the worker and motionHandsUp compare it with the last value they
     * saw to tell when a new frame has arrived.
     */
    private volatile long frames;

    private volatile PoseDetector.Point[] pose;
    private volatile int upInARow;
    private volatile boolean tracking;
    private volatile boolean fakeMode;

    private byte[] reference;
    private long checkedFrame = -1;
    private int motionFrames;
    private boolean motionUp;

    /**
     * Returns false when the camera is disabled, none is chosen, or the process fails to launch;
     * in fake mode frames starts at 10, so working() is true at once.
     */
    public boolean start() {
        running = true;
        byte[] fake = fakeFrame;
        if (fake != null) {
            fakeMode = true;
            latest = fake;
            frames = 10;
            startTracking();
            return true;
        }
        String camera = DeviceChoice.camera();
        if (cameraDisabled || camera == null || camera.isEmpty()) return false;
        try {
            // Scales the DirectShow device to cover W x H while keeping its aspect ratio, crops
            // the overflow, limits it to 15 fps and writes raw rgb24 to stdout; stderr is
            // discarded so it cannot fill up and stall the process.
            ffmpeg = new ProcessBuilder(List.of(
                    "ffmpeg", "-hide_banner", "-loglevel", "error", "-f", "dshow",
                    "-rtbufsize", "64M", "-i", "video=" + camera,
                    "-vf", "scale=" + W + ":" + H + ":force_original_aspect_ratio=increase,crop=" + W + ":" + H + ",fps=15",
                    "-pix_fmt", "rgb24", "-f", "rawvideo", "-"))
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            Process p = ffmpeg;
            Thread reader = new Thread(() -> {
                try (DataInputStream in = new DataInputStream(p.getInputStream())) {
                    while (true) {
                        // A fresh array per frame means anyone reading latest never sees a
                        // half-filled buffer; readFully blocks until a whole frame has arrived.
                        byte[] frame = new byte[W * H * 3];
                        in.readFully(frame);
                        latest = frame;
                        frames++;
                    }
                } catch (EOFException ignored) {
                } catch (Exception e) {
                    LOGGER.debug("Ending: webcam reading stopped", e);
                }
            }, "rec2-hands");
            reader.setDaemon(true);
            reader.start();
            startTracking();
            return true;
        } catch (Exception e) {
            LOGGER.warn("Ending: could not start the webcam", e);
            return false;
        }
    }

    private void startTracking() {
        Thread worker = new Thread(() -> {
            // done holds the frame count last analysed, so each camera frame is run once; in fake
            // mode the same frame is run again every 60 ms.
            long done = -1;
            while (running) {
                byte[] frame = latest;
                long n = frames;
                if (frame == null || (n == done && !fakeMode)) {
                    sleep(15);
                    continue;
                }
                done = n;
                PoseDetector.Point[] found = PoseDetector.detect(frame, W, H);
                // A null result means the model could not load or inference failed; the thread
                // ends and tracking keeps its last value, so handsUp falls back to motion if
                // tracking never started.
                if (found == null) return;
                tracking = true;
                pose = found;
                // Any frame without both hands up resets the streak, so NEEDED consecutive
                // detections are required.
                // Locked with takeReference, so its reset is never overwritten by an old count.
                synchronized (this) {
                    upInARow = PoseDetector.handsUp(found) ? upInARow + 1 : 0;
                }
                if (fakeMode) sleep(60);
            }
        }, "rec2-body");
        worker.setDaemon(true);
        worker.start();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    public void fake(byte[] frame) {
        fakeMode = true;
        latest = frame;
        frames++;
    }

    public void stop() {
        running = false;
        if (ffmpeg != null) {
            // Child processes are killed along with ffmpeg; the reader then hits end of stream or
            // an error and exits.
            ffmpeg.descendants().forEach(ProcessHandle::destroyForcibly);
            ffmpeg.destroyForcibly();
            ffmpeg = null;
        }
    }

    public boolean working() {
        return frames > 3;
    }

    public byte[] latest() {
        return latest;
    }

    public PoseDetector.Point[] pose() {
        return pose;
    }

    public boolean tracking() {
        return tracking;
    }

    /**
     * Makes the current frame the motion baseline and clears both the motion score and the pose
     * streak, so detection starts again from this moment.
     */
    public synchronized void takeReference() {
        reference = latest;
        motionFrames = 0;
        motionUp = false;
        upInARow = 0;
    }

    public boolean handsUp() {
        if (forceHandsUp) return true;
        if (tracking) return upInARow >= NEEDED;
        return motionHandsUp();
    }

    private boolean motionHandsUp() {
        byte[] frame = latest;
        long n = frames;
        // A frame count already checked returns the cached result, so calling this every tick does
        // not rescore the same frame; with no reference yet, the first frame becomes the
        // reference.
        if (frame == null || n == checkedFrame) return motionUp;
        checkedFrame = n;
        if (reference == null) {
            reference = frame;
            return false;
        }
        // Only the left and right thirds are compared: hands count as up when both changed in more
        // than 8% of samples, or either one in more than 20%.
        double left = change(frame, 0, W / 3);
        double right = change(frame, W * 2 / 3, W);
        boolean up = (left > 0.08 && right > 0.08) || left > 0.2 || right > 0.2;
        // The score rises by one per up frame and falls by one otherwise, never below 0; reaching
        // 8, for example after eight up frames in a row, latches motionUp until takeReference.
        motionFrames = up ? motionFrames + 1 : Math.max(0, motionFrames - 1);
        if (motionFrames >= 8) motionUp = true;
        return motionUp;
    }

    /**
     * Returns the fraction of sampled pixels whose luminance differs from the reference by more
     * than 40, over every second row and column in the top two thirds; each side third gives 48
     * rows by 43 columns = 2064 samples.
     */
    private double change(byte[] frame, int x0, int x1) {
        int changed = 0;
        int total = 0;
        for (int y = 0; y < H * 2 / 3; y += 2) {
            for (int x = x0; x < x1; x += 2) {
                int i = (y * W + x) * 3;
                if (Math.abs(lum(frame, i) - lum(reference, i)) > 40) changed++;
                total++;
            }
        }
        return total == 0 ? 0 : (double) changed / total;
    }

    /**
     * Integer luminance with weights 299, 587 and 114 over 1000, so a result falls between 0 and
     * 255.
     */
    static int lum(byte[] rgb, int i) {
        return ((rgb[i] & 0xFF) * 299 + (rgb[i + 1] & 0xFF) * 587 + (rgb[i + 2] & 0xFF) * 114) / 1000;
    }
}
