// Stand-in for the host's EntityRenderer: extracts a render state from an entity, then submits it.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected final EntityRendererProvider.Context context;
    protected float shadowRadius;
    protected float shadowStrength = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.context = context;
    }

    public abstract S createRenderState();

    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ, float partialTick) {
        return entity.shouldRenderAtSqrDistance(entity.distanceToSqr(camX, camY, camZ));
    }

    public void extractRenderState(T entity, S state, float partialTick) {
        state.entityType = entity.getType();
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
        state.ageInTicks = entity.tickCount + partialTick;
        state.boundingBoxWidth = entity.getBbWidth();
        state.boundingBoxHeight = entity.getBbHeight();
        int block = getBlockLightLevel(entity, entity.blockPosition());
        state.lightCoords = block << 4 | 15 << 20;
    }

    protected int getBlockLightLevel(T entity, BlockPos pos) {
        // Always 0 here; the game reads the block light at pos, or 15 if the entity burns.
        return 0;
    }

    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
    }

    /** The stand-in game's way to draw one entity: extract, then submit. */
    public S draw(T entity, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        S state = createRenderState();
        extractRenderState(entity, state, 1.0F);
        submit(state, poseStack, collector, camera);
        return state;
    }
}
