// Stand-in for the host's AvatarRenderState: a player as drawn, with its entity id.
package net.minecraft.client.renderer.entity.state;

public class AvatarRenderState extends LivingEntityRenderState {
    public int id;
}
