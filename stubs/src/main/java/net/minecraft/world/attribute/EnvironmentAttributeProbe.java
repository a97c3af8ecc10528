// Stand-in for the host's EnvironmentAttributeProbe: reads environment values at the camera.
package net.minecraft.world.attribute;

public class EnvironmentAttributeProbe {
    /**
     * Always null, unlike the game's probe.
     */
    public Object getValue(EnvironmentAttribute<?> attribute, float partialTick) {
        return null;
    }
}
