// Stand-in for Mojang's Axis: rotations about a unit axis.
package com.mojang.math;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public record Axis(Vector3f axis) {
    public static final Axis XP = new Axis(new Vector3f(1, 0, 0));
    public static final Axis XN = new Axis(new Vector3f(-1, 0, 0));
    public static final Axis YP = new Axis(new Vector3f(0, 1, 0));
    public static final Axis YN = new Axis(new Vector3f(0, -1, 0));
    public static final Axis ZP = new Axis(new Vector3f(0, 0, 1));
    public static final Axis ZN = new Axis(new Vector3f(0, 0, -1));

    public Quaternionf rotation(float radians) {
        return new Quaternionf().rotationAxis(radians, axis);
    }

    public Quaternionf rotationDegrees(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}
