/*
 * Draws a floating terrain hologram for a HoloMapEntity. extractRenderState calls request on every
 * frame, and request starts a sample at most once every two minutes and only when there is an
 * integrated server. It collects the overworld points of the recorded path on the client thread,
 * samples terrain on the server thread, and publishes the result back on the client thread through
 * the volatile data and trail fields. submit draws the plate and frame at once; once data exists
 * it adds the terrain grid built from box and neighbourTop, the thinned path, and the pins with
 * camera-facing labels, placing path and pins through local.
 */
package fr.valrivio.rec2.client.warroom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fr.valrivio.rec2.bunker.BunkerMap;
import fr.valrivio.rec2.client.video.Recorder;
import fr.valrivio.rec2.warroom.HoloMapEntity;
import fr.valrivio.rec2.warroom.WarRoom;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;

/**
 * The map hologram: a base plate with a frame, extruded terrain with a scan
 * effect, the recorded path and the pins with labels. Terrain is sampled on
 * the integrated server.
 */
public class HoloMapRenderer extends EntityRenderer<HoloMapEntity, HoloMapRenderer.State> {
    public static class State extends EntityRenderState {
        /**
         * Board edge length, copied from the entity in extractRenderState, so submit reads it
         * instead of the entity.
         */
        float size;
    }

    public HoloMapRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public boolean shouldRender(HoloMapEntity entity, Frustum frustum,
                                double camX, double camY, double camZ, float partialTick) {
        // Visible only within 96 blocks of the camera; the frustum is not consulted.
        return entity.distanceToSqr(camX, camY, camZ) < 96.0 * 96.0;
    }

    @Override
    public void extractRenderState(HoloMapEntity entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.size = entity.mapSize();
        request();
    }

    private static final int CELLS = 48;
    private static final float RELIEF = 0.9F;
    /**
     * Written only on the client thread by request's callback; submit copies it into a local so
     * one frame draws from a single snapshot.
     */
    private static volatile WarRoom.Holo data;
    private static volatile List<int[]> trail = List.of();
    private static volatile long requestedAt = -1;
    private static volatile boolean loading;

    /** True once terrain data has arrived. */
    public static boolean ready() {
        return data != null;
    }

    public static WarRoom.Holo data() {
        return data;
    }

    private static void request() {
        long now = System.currentTimeMillis();
        // Skips while a sample is pending, and refreshes existing data only after 120 s. While no
        // data exists, only the loading flag throttles, so every frame may start a new sample.
        if (loading || (data != null && now - requestedAt < 120_000)) return;
        Minecraft mc = Minecraft.getInstance();
        MinecraftServer server = mc.getSingleplayerServer();
        // Sampling needs the integrated server, so when there is none no terrain data is ever
        // loaded.
        if (server == null) return;
        loading = true;
        requestedAt = now;
        List<int[]> spots = new ArrayList<>();
        // Trail: overworld portions of the real path, in 2D.
        for (Recorder.Spot s : Recorder.trail()) {
            if (s.dimension().equals("minecraft:overworld"))
                spots.add(new int[]{(int) s.x(), (int) s.z()});
        }
        // Sampling runs on the server thread. Results and the loading reset go back through
        // mc.execute, so these fields only change on the client thread.
        server.execute(() -> {
            try {
                WarRoom.Holo holo = WarRoom.sampleHolo(server, CELLS, spots);
                mc.execute(() -> {
                    data = holo;
                    trail = spots;
                    loading = false;
                });
            } catch (Exception e) {
                // requestedAt was already advanced, so existing data is not retried for another
                // 120 s. With no data, the next frame retries.
                mc.execute(() -> loading = false);
            }
        });
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector queue, CameraRenderState camera) {
        WarRoom.Holo d = data;
        float size = state.size;
        float t = state.ageInTicks;
        // Global hologram flicker.
        float flicker = 0.86F + 0.14F * Mth.sin(t * 0.9F) * Mth.sin(t * 0.13F);
        pose.pushPose();
        // Soft floor plate and frame, drawn even before terrain arrives.
        queue.submitCustomGeometry(pose, RenderTypes.text(ScreenRenderer.WHITE), (e, vc) -> {
            float h = size / 2.0F + 0.25F;
            flat(vc, e, -h, -h, h, h, -0.18F, argb(0.35F * flicker, 0.2F, 0.85F, 1.0F));
            frameLines(vc, e, h, 0.02F, argb(0.8F * flicker, 0.4F, 0.95F, 1.0F));
        });

        // Until the first sample arrives, only the plate and frame are shown.
        if (d == null) {
            pose.popPose();
            super.submit(state, pose, queue, camera);
            return;
        }

        int minH = Integer.MAX_VALUE;
        int maxH = Integer.MIN_VALUE;
        for (short v : d.height()) {
            minH = Math.min(minH, v);
            maxH = Math.max(maxH, v);
        }
        final int lo = minH;
        // The spread is at least 12 height units, so flat terrain is not stretched to full relief.
        // Example: heights 60 to 66 give range 12, and a cell at 66 has top 0.03 + 6/12 × 0.9 =
        // 0.48.
        final float range = Math.max(12, (float) (maxH - minH));
        final float cell = size / d.cols();
        final float half = size / 2.0F;
        // The highlighted row sweeps 0.6 rows per tick and wraps after the last row.
        final float scan = (t * 0.6F) % d.rows();
        // Terrain, extruded per cell.
        queue.submitCustomGeometry(pose, RenderTypes.text(ScreenRenderer.WHITE), (e, vc) -> {
            for (int r = 0; r < d.rows(); r++) {
                for (int c = 0; c < d.cols(); c++) {
                    int i = r * d.cols() + c;
                    float top = 0.03F + (d.height()[i] - lo) / range * RELIEF;
                    float x0 = -half + c * cell;
                    float z0 = -half + r * cell;
                    float boost = Math.abs(r - scan) < 1.5F ? 1.9F : 1.0F;
                    // Scan rows get ×1.9 and every sixth row and column ×1.35. The combined alpha
                    // 0.42 × 1.9 × 1.35 ≈ 1.08 is clamped to 1 by argb.
                    boost *= (r % 6 == 0 || c % 6 == 0) ? 1.35F : 1.0F;
                    int color = terrainColor(d.terrain()[i], 0.42F * flicker * boost);
                    box(vc, e, x0, z0, x0 + cell, z0 + cell, top, color,
                            neighbourTop(d, c, r, lo, range));
                }
            }
        });
        // Recorded path on the terrain, thinned out.
        List<int[]> path = trail;
        queue.submitCustomGeometry(pose, RenderTypes.text(ScreenRenderer.WHITE), (e, vc) -> {
            // Draws every step-th point; step = size / 120 keeps the marker count below 240.
            // Example: 500 points give step 4 and 125 markers.
            int step = Math.max(1, path.size() / 120);
            for (int k = 0; k < path.size(); k += step) {
                int[] p = path.get(k);
                float[] at = local(d, p[0], p[1], half, cell, lo, range);
                if (at == null) continue;
                float s = cell * 0.35F;
                flat(vc, e, at[0] - s, at[2] - s, at[0] + s, at[2] + s, at[1] + 0.02F,
                        argb(0.9F * flicker, 1.0F, 1.0F, 1.0F));
            }
        });
        Font font = Minecraft.getInstance().font;
        // Pins: pillar, head, ground halo and a label; red for real pins, orange otherwise.
        List<WarRoom.Pin> pins = d.pins();
        for (int i = 0; i < pins.size(); i++) {
            WarRoom.Pin pin = pins.get(i);
            float[] at = local(d, pin.x(), pin.z(), half, cell, lo, range);
            if (at == null) continue;
            // Heights cycle through 0.9, 1.18 and 1.46 by index, staggering the labels of
            // consecutive pins.
            float height = 0.9F + (i % 3) * 0.28F;
            // Alpha pulses between 0.5 and 1.0, with the phase shifted by the pin index.
            float pulse = 0.75F + 0.25F * Mth.sin(t * 0.25F + i);
            int col = pin.real() ? argb(pulse, 1.0F, 0.22F, 0.2F)
                    : argb(pulse, 1.0F, 0.62F, 0.15F);
            queue.submitCustomGeometry(pose, RenderTypes.text(ScreenRenderer.WHITE), (e, vc) -> {
                float s = 0.025F;
                ScreenRenderer.quad(vc, e, at[0] - s, at[1], at[2], at[0] + s, at[1] + height, at[2],
                        col, 0, 0, 1, 1);
                ScreenRenderer.quad(vc, e, at[0] + s, at[1], at[2], at[0] - s, at[1] + height, at[2],
                        col, 0, 0, 1, 1);
                vertical(vc, e, at[0], at[1], at[2] - s, at[2] + s, at[1] + height, col);
                float hs = 0.09F;
                box(vc, e, at[0] - hs, at[2] - hs, at[0] + hs, at[2] + hs, at[1] + height + hs, col, null);
                float g = cell * 1.4F;
                // The mask keeps only the top alpha bit. Alpha becomes 0x80 while the pulse gives
                // 128 or more, and 0 at the 127 minimum.
                flat(vc, e, at[0] - g, at[2] - g, at[0] + g, at[2] + g, at[1] + 0.03F, col & 0x80FFFFFF);
            });
            String label = (pin.real() ? "● " : "▲ ") + I18n.get(pin.label());
            pose.pushPose();
            pose.translate(at[0], at[1] + height + 0.32F, at[2]);
            // Rotating by the camera orientation turns the label toward the viewer. The negative y
            // scale flips the glyphs, whose y grows downward, upright.
            pose.rotate(camera.orientation);
            float ts = 0.022F;
            pose.scale(ts, -ts, ts);
            // Shifted left by half the text width so the label is centred over the pin; 0xF000F0
            // is full brightness.
            queue.submitText(pose, -font.width(label) / 2.0F, 0,
                    Component.literal(label).getVisualOrderText(), false,
                    Font.DisplayMode.NORMAL, 0xF000F0, pin.real() ? 0xFFFF6A5E : 0xFFFFB347,
                    0x90000000, 0);
            pose.popPose();
        }
        pose.popPose();
        super.submit(state, pose, queue, camera);
    }

    /** World x,z mapped to local board coordinates (same mapping as the board). */
    private static float[] local(WarRoom.Holo d, int wx, int wz, float half, float cell, int lo, float range) {
        // Uses fractional cell coordinates, so a point lands inside its cell rather than on a
        // corner. Example: minX 100, cell 16, x 140 gives column 2.5. Points off the board return
        // null.
        double c = (wx - d.minX()) / (double) d.cell();
        double r = (wz - d.minZ()) / (double) d.cell();
        if (c < 0 || r < 0 || c >= d.cols() || r >= d.rows()) return null;
        // The height comes from the cell that contains the point, found by truncating both
        // coordinates.
        int i = (int) r * d.cols() + (int) c;
        float top = 0.03F + (d.height()[i] - lo) / range * RELIEF;
        return new float[]{(float) (-half + c * cell), top, (float) (-half + r * cell)};
    }

    /** Tops of the four neighbours (0 off board), to close only real raised sides. */
    private static float[] neighbourTop(WarRoom.Holo d, int c, int r, int lo, float range) {
        float[] n = new float[4];
        // The order -z, +z, -x, +x matches the nb indices that box tests.
        int[][] dirs = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
        for (int k = 0; k < 4; k++) {
            int nc = c + dirs[k][0];
            int nr = r + dirs[k][1];
            // Off-board neighbours count as 0, and every top is at least 0.03, so edge cells
            // always get walls down to y = 0.
            n[k] = nc < 0 || nr < 0 || nc >= d.cols() || nr >= d.rows() ? 0.0F
                    : 0.03F + (d.height()[nr * d.cols() + nc] - lo) / range * RELIEF;
        }
        return n;
    }

    /**
     * Maps a BunkerMap terrain code to a tinted colour. Example: the default (0.3, 0.95, 0.7)
     * becomes (0.28, 0.92, 0.82).
     */
    static int terrainColor(byte t, float alpha) {
        float[] rgb = switch (t) {
            case BunkerMap.FOREST -> new float[]{0.15F, 0.75F, 0.55F};
            case BunkerMap.WATER -> new float[]{0.1F, 0.35F, 1.0F};
            case BunkerMap.RIVER -> new float[]{0.2F, 0.5F, 1.0F};
            case BunkerMap.SAND -> new float[]{0.85F, 0.95F, 0.75F};
            case BunkerMap.SNOW -> new float[]{0.9F, 1.0F, 1.0F};
            case BunkerMap.ROCK -> new float[]{0.55F, 0.75F, 0.85F};
            case BunkerMap.SWAMP -> new float[]{0.25F, 0.6F, 0.5F};
            case BunkerMap.BADLANDS -> new float[]{0.95F, 0.6F, 0.45F};
            default -> new float[]{0.3F, 0.95F, 0.7F};
        };
        // Colours are compressed toward cyan: each channel becomes 0.6 of its value plus an
        // offset. Plains and unknown types use the default.
        return argb(alpha, rgb[0] * 0.6F + 0.1F, rgb[1] * 0.6F + 0.35F, rgb[2] * 0.6F + 0.4F);
    }

    private static int argb(float a, float r, float g, float b) {
        // Each channel is clamped to [0, 1] and scaled by 255 with truncation, so 0.5 gives 127.
        return ((int) (Mth.clamp(a, 0, 1) * 255) << 24)
                | ((int) (Mth.clamp(r, 0, 1) * 255) << 16)
                | ((int) (Mth.clamp(g, 0, 1) * 255) << 8)
                | (int) (Mth.clamp(b, 0, 1) * 255);
    }

    private static void flat(VertexConsumer vc, PoseStack.Pose e,
                             float x0, float z0, float x1, float z1, float y, int color) {
        // Emits the quad twice, the second time with reversed winding, so it faces both up and
        // down.
        vc.addVertex(e, x0, y, z0).setColor(color).setUv(0, 0).setLight(0xF000F0);
        vc.addVertex(e, x0, y, z1).setColor(color).setUv(0, 1).setLight(0xF000F0);
        vc.addVertex(e, x1, y, z1).setColor(color).setUv(1, 1).setLight(0xF000F0);
        vc.addVertex(e, x1, y, z0).setColor(color).setUv(1, 0).setLight(0xF000F0);
        vc.addVertex(e, x1, y, z0).setColor(color).setUv(1, 0).setLight(0xF000F0);
        vc.addVertex(e, x1, y, z1).setColor(color).setUv(1, 1).setLight(0xF000F0);
        vc.addVertex(e, x0, y, z1).setColor(color).setUv(0, 1).setLight(0xF000F0);
        vc.addVertex(e, x0, y, z0).setColor(color).setUv(0, 0).setLight(0xF000F0);
    }

    /** Wall in a constant-x plane, for the pin pillar. */
    private static void vertical(VertexConsumer vc, PoseStack.Pose e,
                                 float x, float y0, float z0, float z1, float y1, int color) {
        vc.addVertex(e, x, y0, z0).setColor(color).setUv(0, 1).setLight(0xF000F0);
        vc.addVertex(e, x, y0, z1).setColor(color).setUv(1, 1).setLight(0xF000F0);
        vc.addVertex(e, x, y1, z1).setColor(color).setUv(1, 0).setLight(0xF000F0);
        vc.addVertex(e, x, y1, z0).setColor(color).setUv(0, 0).setLight(0xF000F0);
    }

    /** Raised terrain block: lit top plus visible sides, slightly darker. */
    private static void box(VertexConsumer vc, PoseStack.Pose e,
                            float x0, float z0, float x1, float z1, float top, int color, float[] nb) {
        // Sides keep the same alpha, and each colour channel is cut to three quarters; for example
        // 0x80 becomes 0x60.
        int side = (color & 0xFF000000) | (((color >> 16) & 0xFF) * 3 / 4) << 16
                | (((color >> 8) & 0xFF) * 3 / 4) << 8 | ((color & 0xFF) * 3 / 4);
        flat(vc, e, x0, z0, x1, z1, top, color);
        // When nb is null, as for pin heads, all four walls drop to 0 in board space.
        float base = 0.0F;
        // Each side only if the neighbour is lower: no walls between stages.
        if (nb == null || nb[0] < top) wall(vc, e, x1, z0, x0, z0, nb == null ? base : nb[0], top, side); // -z
        if (nb == null || nb[1] < top) wall(vc, e, x0, z1, x1, z1, nb == null ? base : nb[1], top, side); // +z
        if (nb == null || nb[2] < top) wall(vc, e, x0, z0, x0, z1, nb == null ? base : nb[2], top, side); // -x
        if (nb == null || nb[3] < top) wall(vc, e, x1, z1, x1, z0, nb == null ? base : nb[3], top, side); // +x
    }

    private static void wall(VertexConsumer vc, PoseStack.Pose e,
                             float ax, float az, float bx, float bz, float y0, float y1, int color) {
        vc.addVertex(e, ax, y0, az).setColor(color).setUv(0, 1).setLight(0xF000F0);
        vc.addVertex(e, bx, y0, bz).setColor(color).setUv(1, 1).setLight(0xF000F0);
        vc.addVertex(e, bx, y1, bz).setColor(color).setUv(1, 0).setLight(0xF000F0);
        vc.addVertex(e, ax, y1, az).setColor(color).setUv(0, 0).setLight(0xF000F0);
    }

    private static void frameLines(VertexConsumer vc, PoseStack.Pose e, float s, float y, int color) {
        float k = 0.04F;
        // Four strips 0.04 wide run along the square's edges and overlap at the corners.
        flat(vc, e, -s, -s, s, -s + k, y, color);
        flat(vc, e, -s, s - k, s, s, y, color);
        flat(vc, e, -s, -s, -s + k, s, y, color);
        flat(vc, e, s - k, -s, s, s, y, color);
    }
}
