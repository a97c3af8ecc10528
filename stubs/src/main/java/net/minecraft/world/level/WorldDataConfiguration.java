// Stand-in for the host's WorldDataConfiguration: the default data packs.
package net.minecraft.world.level;

public record WorldDataConfiguration(String packs) {
    public static final WorldDataConfiguration DEFAULT = new WorldDataConfiguration("vanilla");
}
