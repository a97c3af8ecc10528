package fr.valrivio.rec2.client.delivery;

import com.mojang.blaze3d.vertex.PoseStack;

import fr.valrivio.rec2.Rec2;
import fr.valrivio.rec2.delivery.DeliveryEntities;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

/** Les écouteurs sur la tête des joueurs qui les portent. */
public class EarbudsWornLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    private static final Identifier TEXTURE = Rec2.id("textures/entity/earbuds.png");

    private final EarbudsWornModel model;

    public EarbudsWornLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent, EarbudsWornModel model) {
        super(parent);
        this.model = model;
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, AvatarRenderState state,
            float yRot, float xRot) {
        Minecraft mc = Minecraft.getInstance();
        Entity player = mc.level == null ? null : mc.level.getEntity(state.id);
        if (player == null || !Boolean.TRUE.equals(player.getAttached(DeliveryEntities.EARBUDS_WORN))) return;
        poseStack.pushPose();
        // The buds follow the head's turn and tilt.
        getParentModel().head.translateAndRotate(poseStack);
        model.setupAnim(state);
        collector.submitModel(model, state, poseStack, model.renderType(TEXTURE), light, OverlayTexture.NO_OVERLAY,
                state.outlineColor);
        poseStack.popPose();
    }
}
