// Stand-in for the host's BlockColors: the tint sources of blocks.
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;

public class BlockColors {
    private final Map<Block, List<BlockTintSource>> sources = new HashMap<>();

    public void register(List<BlockTintSource> tints, Block... blocks) {
        for (Block b : blocks) sources.put(b, tints);
    }

    public List<BlockTintSource> getTintSources(Block block) {
        return sources.getOrDefault(block, List.of());
    }

    public BlockTintSource getTintSource(Block block, int index) {
        List<BlockTintSource> list = getTintSources(block);
        return index < list.size() ? list.get(index) : null;
    }
}
