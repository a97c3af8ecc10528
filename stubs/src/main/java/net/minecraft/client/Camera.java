// Stand-in for the host's Camera: where the view stands. The surveillance mixin's hooks are not applied here.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.ZERO;

    /** The camera at the entity's eyes. */
    public void follow(net.minecraft.world.entity.Entity entity) {
        position = entity.getEyePosition();
    }

    public Vec3 position() {
        return position;
    }
}
