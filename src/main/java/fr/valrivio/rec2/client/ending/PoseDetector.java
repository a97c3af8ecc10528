/*
 * Runs a 17-keypoint pose model through ONNX Runtime on RGB frames and judges from the keypoints
 * whether both hands are raised. ready loads the bundled model once and remembers any failure.
 * detect letterboxes a frame into a 192x192 input, runs the model and maps the keypoints back to
 * coordinates relative to the original frame. handsUp compares wrist or elbow height with shoulder
 * height on each side.
 */
package fr.valrivio.rec2.client.ending;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import java.io.InputStream;
import java.nio.IntBuffer;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PoseDetector {
    private static final Logger LOGGER = LoggerFactory.getLogger("rec2");

    private static final int SIZE = 192;

    /**
     * A keypoint in frame-relative coordinates, where 0 to 1 spans the frame and y grows downward;
     * it counts as seen above a confidence of 0.25.
     */
    public record Point(float x, float y, float score) {
        public boolean seen() {
            return score > 0.25f;
        }
    }

    public static final int NOSE = 0;
    public static final int LEFT_SHOULDER = 5;
    public static final int RIGHT_SHOULDER = 6;
    public static final int LEFT_ELBOW = 7;
    public static final int RIGHT_ELBOW = 8;
    public static final int LEFT_WRIST = 9;
    public static final int RIGHT_WRIST = 10;

    /**
     * Pairs of keypoint indices that form the segments of the skeleton.
     */
    public static final int[][] BONES = {
            {0, 1}, {0, 2}, {1, 3}, {2, 4}, {5, 6}, {5, 7}, {7, 9}, {6, 8}, {8, 10},
            {5, 11}, {6, 12}, {11, 12}, {11, 13}, {13, 15}, {12, 14}, {14, 16},
    };

    private static OrtEnvironment env;
    private static OrtSession session;
    private static boolean failed;

    private PoseDetector() {}

    /**
     * Loads the model on the first call; after any failure it returns false from then on, so
     * callers fall back without retrying. Synchronized so the session is created only once.
     */
    public static synchronized boolean ready() {
        if (session != null) return true;
        if (failed) return false;
        try (InputStream in = PoseDetector.class.getResourceAsStream("/assets/rec2/pose/movenet_lightning.onnx")) {
            if (in == null) throw new IllegalStateException("model missing");
            env = OrtEnvironment.getEnvironment();
            OrtSession.SessionOptions options = new OrtSession.SessionOptions();
            options.setIntraOpNumThreads(2);
            session = env.createSession(in.readAllBytes(), options);
            LOGGER.info("Body tracking ready (MoveNet)");
            return true;
        } catch (Throwable e) {
            failed = true;
            LOGGER.warn("Body tracking unavailable, falling back to motion", e);
            return false;
        }
    }

    public static synchronized Point[] detect(byte[] rgb, int w, int h) {
        if (!ready()) return null;

        // For 256x144 this gives scale 0.75, a scaled size of 192x108, padX 0 and padY 42, so the
        // frame fills the width with zero rows above and below; pixels are picked by nearest
        // neighbour.
        float scale = (float) SIZE / Math.max(w, h);
        int sw = Math.round(w * scale);
        int sh = Math.round(h * scale);
        int padX = (SIZE - sw) / 2;
        int padY = (SIZE - sh) / 2;

        int[] input = new int[SIZE * SIZE * 3];
        for (int y = 0; y < sh; y++) {
            int sy = Math.min(h - 1, (int) (y / scale));
            for (int x = 0; x < sw; x++) {
                int sx = Math.min(w - 1, (int) (x / scale));
                int i = (sy * w + sx) * 3;
                int o = ((y + padY) * SIZE + x + padX) * 3;
                input[o] = rgb[i] & 0xFF;
                input[o + 1] = rgb[i + 1] & 0xFF;
                input[o + 2] = rgb[i + 2] & 0xFF;
            }
        }

        // The input is an int tensor of shape [1, 192, 192, 3] holding raw 0-255 RGB values, fed
        // to the session's first input name.
        try (OnnxTensor tensor = OnnxTensor.createTensor(env, IntBuffer.wrap(input),
                new long[]{1, SIZE, SIZE, 3});
             OrtSession.Result result = session.run(Map.of(
                     session.getInputNames().iterator().next(), tensor))) {
            float[][][][] out = (float[][][][]) result.get(0).getValue();
            Point[] points = new Point[17];
            for (int k = 0; k < 17; k++) {
                // Each keypoint row is read as y, x, score; subtracting the padding and dividing
                // by the scaled size gives frame-relative values, for example y 0.5 becomes (96 -
                // 42) / 108 = 0.5.
                float[] p = out[0][0][k];
                float x = (p[1] * SIZE - padX) / sw;
                float y = (p[0] * SIZE - padY) / sh;
                points[k] = new Point(x, y, p[2]);
            }
            return points;
        } catch (Throwable e) {
            LOGGER.warn("Body tracking failed", e);
            // A failed run disables detection from then on, so later calls return null.
            failed = true;
            return null;
        }
    }

    public static boolean handsUp(Point[] p) {
        if (p == null) return false;
        return sideUp(p, LEFT_SHOULDER, LEFT_ELBOW, LEFT_WRIST)
            && sideUp(p, RIGHT_SHOULDER, RIGHT_ELBOW, RIGHT_WRIST);
    }

    /**
     * The reference line is the shoulder's y or, if the shoulder is not seen, 0.1 below the nose.
     * Because y grows downward, a seen wrist above that line counts as up; without a wrist, a seen
     * elbow must sit at least 0.03 above it.
     */
    private static boolean sideUp(Point[] p, int shoulder, int elbow, int wrist) {
        float line;
        if (p[shoulder].seen()) {
            line = p[shoulder].y();
        } else if (p[NOSE].seen()) {
            line = p[NOSE].y() + 0.1f;
        } else {
            return false;
        }
        if (p[wrist].seen()) return p[wrist].y() < line;
        return p[elbow].seen() && p[elbow].y() < line - 0.03f;
    }
}
