// Stand-in for the host's EntityRendererProvider: makes a renderer; its context bakes model layers.
package net.minecraft.client.renderer.entity;

import net.fabricmc.fabric.api.client.rendering.v1.ModelLayerRegistry;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    class Context {
        /** The registered layer, baked; an unregistered layer fails as in the game. */
        public ModelPart bakeLayer(ModelLayerLocation layer) {
            var definition = ModelLayerRegistry.LAYERS.get(layer);
            if (definition == null) throw new IllegalArgumentException("No model for layer " + layer);
            return definition.createModelData().bakeRoot();
        }
    }
}
