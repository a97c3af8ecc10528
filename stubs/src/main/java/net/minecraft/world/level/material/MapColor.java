// Stand-in for the host's MapColor.
package net.minecraft.world.level.material;

public enum MapColor {
    NONE, METAL, SAND, STONE, COLOR_RED, COLOR_BLACK, COLOR_GRAY, WOOD, WATER, GRASS
}
