// Stand-in for the host's WorldBorder: the vanilla 29,999,984-block border.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    public boolean isWithinBounds(BlockPos pos) {
        // Fixed bounds; Minecraft uses the current border.
        return Math.abs(pos.getX()) < 29_999_984 && Math.abs(pos.getZ()) < 29_999_984;
    }
}
