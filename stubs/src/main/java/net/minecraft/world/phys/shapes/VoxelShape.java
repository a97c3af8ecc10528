// Stand-in for the host's VoxelShape: a union of boxes in block units (0..1).
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

public record VoxelShape(List<AABB> boxes) {
    public boolean isEmpty() {
        return boxes.isEmpty();
    }
}
