// Stand-in for GeckoLib's GeoEntityRenderer: draws the entity's geo model with the animation its controllers
// pick. The model, animation and texture files must be in the mod's assets, as GeckoLib would load them.
package com.geckolib.renderer;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animation.AnimationController;
import com.geckolib.model.GeoModel;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;

public class GeoEntityRenderer<T extends Entity & GeoAnimatable, R extends EntityRenderState> extends EntityRenderer<T, R> {
    private final GeoModel<T> model;
    private T current;

    public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context);
        this.model = model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public R createRenderState() {
        return (R) new EntityRenderState();
    }

    @Override
    public void extractRenderState(T entity, R state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        current = entity;
    }

    @Override
    public void submit(R state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        for (Identifier file : new Identifier[] {model.getModelResource(current), model.getAnimationResource(current),
                model.getTextureResource(current)}) {
            if (GeoEntityRenderer.class.getResource("/assets/" + file.getNamespace() + "/" + file.getPath()) == null) {
                throw new IllegalStateException("GeckoLib resource missing: " + file);
            }
        }
        StringBuilder animation = new StringBuilder();
        for (AnimationController<?> c : current.getAnimatableInstanceCache().controllers().controllers()) {
            if (c.current() != null) animation.append(c.current().stages());
        }
        // Unlike GeckoLib, which renders the baked geo model, this stub draws no vertices, only
        // the model path and animation stages as text.
        collector.submitCustomGeometry(poseStack, RenderTypes.entityCutout(model.getTextureResource(current)), (pose, vc) -> { });
        collector.submitText(poseStack, 0, 0, new FormattedCharSequence(model.getModelResource(current) + " " + animation), false,
                net.minecraft.client.gui.Font.DisplayMode.NORMAL, state.lightCoords, 0xFFFFFFFF, 0, 0);
        super.submit(state, poseStack, collector, camera);
    }
}
