// Stand-in for the host's BlockEntity.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

public class BlockEntity {
    protected final BlockPos pos;

    public BlockEntity(BlockPos pos) {
        this.pos = pos;
    }

    /**
     * Empty here; Minecraft marks the data unsaved.
     */
    public void setChanged() {
    }
}
