// Stand-in for the host's SectionPos: a 16-block section's coordinates.
package net.minecraft.core;

public record SectionPos(int x, int y, int z) {
    public static SectionPos of(Position p) {
        return new SectionPos((int) Math.floor(p.x()) >> 4, (int) Math.floor(p.y()) >> 4, (int) Math.floor(p.z()) >> 4);
    }
}
