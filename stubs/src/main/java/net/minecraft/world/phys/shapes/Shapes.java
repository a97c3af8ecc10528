// Stand-in for the host's Shapes.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Direction;
import java.util.List;

import net.minecraft.world.phys.AABB;

public final class Shapes {
    private Shapes() {
    }

    public static VoxelShape block() {
        return box(0, 0, 0, 1, 1, 1);
    }

    public static VoxelShape empty() {
        return new VoxelShape(List.of());
    }

    public static VoxelShape box(double x0, double y0, double z0, double x1, double y1, double z1) {
        return new VoxelShape(List.of(new AABB(x0, y0, z0, x1, y1, z1)));
    }

    /** The shape, given facing north, turned to each horizontal direction about the block's centre. */
    public static Map<Direction, VoxelShape> rotateHorizontal(VoxelShape north) {
        Map<Direction, VoxelShape> out = new EnumMap<>(Direction.class);
        for (Direction d : Direction.Plane.HORIZONTAL) {
            List<AABB> boxes = new ArrayList<>();
            for (AABB b : north.boxes()) {
                boxes.add(switch (d) {
                    case EAST -> new AABB(1 - b.maxZ(), b.minY(), b.minX(), 1 - b.minZ(), b.maxY(), b.maxX());
                    case SOUTH -> new AABB(1 - b.maxX(), b.minY(), 1 - b.maxZ(), 1 - b.minX(), b.maxY(), 1 - b.minZ());
                    case WEST -> new AABB(b.minZ(), b.minY(), 1 - b.maxX(), b.maxZ(), b.maxY(), 1 - b.minX());
                    default -> b;
                });
            }
            out.put(d, new VoxelShape(List.copyOf(boxes)));
        }
        return out;
    }

    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        // Boxes are only listed together, not merged as Minecraft merges them.
        List<AABB> boxes = new ArrayList<>(first.boxes());
        for (VoxelShape o : others) boxes.addAll(o.boxes());
        return new VoxelShape(List.copyOf(boxes));
    }
}
