// Stand-in for the host's SoundType.
package net.minecraft.world.level.block;

public enum SoundType {
    GLASS, METAL, NETHERITE_BLOCK
}
