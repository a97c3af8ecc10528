package fr.valrivio.rec2.client.warroom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import fr.valrivio.rec2.Rec2;
import fr.valrivio.rec2.warroom.ScreenEntity;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;

/** Un écran mural : un cadre noir et, dedans, l'image du contenu qu'il affiche. */
public class ScreenRenderer extends EntityRenderer<ScreenEntity, ScreenRenderer.State> {
    /** A plain white texture, for geometry coloured by its vertices. */
    public static final Identifier WHITE = Rec2.id("textures/misc/white.png");
    private static final float FRAME = 0.06F;
    private static final int FULL_BRIGHT = 0xF000F0;

    public ScreenRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    public static class State extends EntityRenderState {
        float width;
        float height;
        float yRot;
        String content = "";
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(ScreenEntity entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.width = entity.screenWidth();
        state.height = entity.screenHeight();
        state.yRot = entity.getYRot();
        state.content = entity.content();
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        float w = state.width / 2.0F;
        float h = state.height / 2.0F;
        pose.pushPose();
        // Local +z is the way the panel faces (yaw 0 faces +z).
        pose.rotateDegrees(Axis.YP, -state.yRot);
        collector.submitCustomGeometry(pose, RenderTypes.text(WHITE), (e, vc) ->
                quad(vc, e, -w - FRAME, -h - FRAME, -0.01F, w + FRAME, h + FRAME, -0.01F, 0xFF000000, 0, 0, 1, 1));
        Identifier feed = ScreenFeeds.texture(state.content);
        // Seen from the front, +x is to the left, so u runs from +w to -w.
        collector.submitCustomGeometry(pose, RenderTypes.text(feed), (e, vc) ->
                quad(vc, e, w, -h, 0.0F, -w, h, 0.0F, 0xFFFFFFFF, 0, 0, 1, 1));
        pose.popPose();
        super.submit(state, pose, collector, camera);
    }

    /**
     * One vertical rectangle from the bottom corner (x0, y0, z0) to the top corner (x1, y1, z1),
     * facing the side from which x0 is on the left; swapping the corners shows the other side.
     */
    public static void quad(VertexConsumer vc, PoseStack.Pose pose, float x0, float y0, float z0,
            float x1, float y1, float z1, int argb, float u0, float v0, float u1, float v1) {
        vc.addVertex(pose, x0, y0, z0).setColor(argb).setUv(u0, v1).setLight(FULL_BRIGHT);
        vc.addVertex(pose, x1, y0, z1).setColor(argb).setUv(u1, v1).setLight(FULL_BRIGHT);
        vc.addVertex(pose, x1, y1, z1).setColor(argb).setUv(u1, v0).setLight(FULL_BRIGHT);
        vc.addVertex(pose, x0, y1, z0).setColor(argb).setUv(u0, v0).setLight(FULL_BRIGHT);
    }
}
