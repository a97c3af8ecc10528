// Stand-in for the host's PlayerModelType: slim or wide arms.
package net.minecraft.world.entity.player;

public enum PlayerModelType {
    SLIM, WIDE;

    public String getSerializedName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
