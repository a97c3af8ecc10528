package fr.valrivio.rec2.client.delivery;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import fr.valrivio.rec2.Rec2;
import fr.valrivio.rec2.delivery.EarbudsEntity;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * Rendu des écouteurs au sol : ils apparaissent en grandissant et en montant,
 * tournent sur eux-mêmes, puis flottent doucement.
 */
public class EarbudsRenderer extends EntityRenderer<EarbudsEntity, EarbudsRenderer.State> {
    private static final Identifier TEXTURE = Rec2.id("textures/entity/earbuds.png");
    /** Échelle du modèle une fois apparu. */
    private static final float SCALE = 1.7F;
    /** Durée de l'apparition ; le flottement commence ensuite. */
    private static final float APPEAR_TICKS = 12.0F;

    private final EarbudsModel model;

    public EarbudsRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new EarbudsModel(context.bakeLayer(EarbudsModel.LAYER));
        this.shadowRadius = 0.2F;
    }

    public static class State extends EntityRenderState {
        float yRot;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(EarbudsEntity entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.yRot = entity.getYRot(partialTick);
        // Contour blanc quand l'entité brille.
        if (entity.isCurrentlyGlowing()) {
            state.outlineColor = 0xFFFFFFFF;
        }
    }

    /** Toujours éclairés au maximum. */
    @Override
    protected int getBlockLightLevel(EarbudsEntity entity, BlockPos pos) {
        return 15;
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector,
            CameraRenderState camera) {
        float t = state.ageInTicks;
        // Apparition progressive.
        float appear = Mth.clamp(t / APPEAR_TICKS, 0.0F, 1.0F);
        // Ease-out quadratic: at half the appear time (6 ticks) appear is 0.5 and ease is 0.75, so
        // most of the motion happens early.
        float ease = 1.0F - (1.0F - appear) * (1.0F - appear);
        // Flottement sinusoïdal une fois l'apparition terminée.
        float bob = appear >= 1.0F ? Mth.sin((t - APPEAR_TICKS) * 0.08F) * 0.06F : 0.0F;
        // Height rises from 0.05 to 0.45 blocks during appearance; the bob then adds up to ±0.06.
        float y = Mth.lerp(ease, 0.05F, 0.45F) + bob;
        // Scale grows from 0.35×1.7 ≈ 0.6 to 1.7.
        float scale = SCALE * Mth.lerp(ease, 0.35F, 1.0F);

        poseStack.pushPose();
        poseStack.translate(0.0F, y, 0.0F);
        // Rotation continue sur eux-mêmes, à partir du yaw de l'entité.
        float selfSpin = t * 3.0F; // degrés / tick
        // The spin is based on age, so at 3 degrees per tick one full turn takes 120 ticks (6 s).
        poseStack.rotateDegrees(Axis.YP, 180.0F - state.yRot + selfSpin);
        // Mise à l'échelle, inversée en X et Y comme pour les modèles d'entité.
        poseStack.scale(-scale, -scale, scale);
        // Décalage de l'origine du modèle (1,5 pixel).
        poseStack.translate(0.0F, 1.5F * 0.0625F, 0.0F);

        model.setupAnim(state);

        collector.submitModel(model, state, poseStack, model.renderType(TEXTURE),
                state.lightCoords, OverlayTexture.NO_OVERLAY, state.outlineColor);

        poseStack.popPose();
        // Called after popPose so the base renderer (name tag, etc.) draws with the unmodified
        // pose.
        super.submit(state, poseStack, collector, camera);
    }

}
