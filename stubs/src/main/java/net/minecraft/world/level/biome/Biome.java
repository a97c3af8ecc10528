// Stand-in for the host's Biome: only its identity is used.
package net.minecraft.world.level.biome;

public final class Biome {
}
