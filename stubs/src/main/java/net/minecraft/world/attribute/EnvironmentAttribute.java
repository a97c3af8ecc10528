// Stand-in for the host's EnvironmentAttribute: a named value of the environment (sky colour, fog...).
package net.minecraft.world.attribute;

public record EnvironmentAttribute<T>(String name) {
}
