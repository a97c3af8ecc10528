// Stand-in for the host's LevelData: the world spawn.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class LevelData {
    public record RespawnData(ResourceKey<Level> dimension, BlockPos pos, float yaw, float pitch) {
    }

    private LevelData() {
    }
}
