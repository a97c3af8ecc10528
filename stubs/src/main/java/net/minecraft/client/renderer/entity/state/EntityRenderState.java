// Stand-in for the host's EntityRenderState: what a renderer draws an entity from.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.EntityType;

public class EntityRenderState {
    public EntityType<?> entityType;
    public double x;
    public double y;
    public double z;
    public float ageInTicks;
    public float boundingBoxWidth;
    public float boundingBoxHeight;
    public int lightCoords = 0xF000F0;
    public int outlineColor;
}
