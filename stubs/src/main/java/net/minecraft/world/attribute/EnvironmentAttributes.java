// Stand-in for the host's EnvironmentAttributes.
package net.minecraft.world.attribute;

import org.joml.Vector3fc;
import org.joml.Vector4fc;

public final class EnvironmentAttributes {
    public static final EnvironmentAttribute<Float> FOG_START_DISTANCE = new EnvironmentAttribute<>("fog_start_distance");
    public static final EnvironmentAttribute<Float> FOG_END_DISTANCE = new EnvironmentAttribute<>("fog_end_distance");
    public static final EnvironmentAttribute<Vector3fc> FOG_COLOR = new EnvironmentAttribute<>("fog_color");
    public static final EnvironmentAttribute<Vector3fc> SKY_COLOR = new EnvironmentAttribute<>("sky_color");
    public static final EnvironmentAttribute<Vector4fc> SUNRISE_SUNSET_COLOR = new EnvironmentAttribute<>("sunrise_sunset_color");

    private EnvironmentAttributes() {
    }
}
