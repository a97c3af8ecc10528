// Stand-in for the host's StandingSignBlock: its state properties.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class StandingSignBlock extends Block {
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty ROTATION = BlockStateProperties.ROTATION_16;
    public StandingSignBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Minecraft's standing signs also have WATERLOGGED.
        builder.add(ROTATION);
    }
}
