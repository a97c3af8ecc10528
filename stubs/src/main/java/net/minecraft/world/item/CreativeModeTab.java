// Stand-in for the host's CreativeModeTab.
package net.minecraft.world.item;

public final class CreativeModeTab {
}
