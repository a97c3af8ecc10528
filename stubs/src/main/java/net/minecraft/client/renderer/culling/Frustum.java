// Stand-in for the host's Frustum: everything is in view here.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

public class Frustum {
}
