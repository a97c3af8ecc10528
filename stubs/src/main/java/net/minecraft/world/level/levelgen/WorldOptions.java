// Stand-in for the host's WorldOptions: the seed.
package net.minecraft.world.level.levelgen;

public record WorldOptions(long seed) {
    public static WorldOptions defaultWithRandomSeed() {
        return new WorldOptions(new java.util.Random().nextLong());
    }
}
