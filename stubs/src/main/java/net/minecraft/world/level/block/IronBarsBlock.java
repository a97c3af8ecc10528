// Stand-in for the host's IronBarsBlock: its state properties.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class IronBarsBlock extends Block {
    public static final java.util.Map<net.minecraft.core.Direction, net.minecraft.world.level.block.state.properties.BooleanProperty> PROPERTY_BY_DIRECTION = java.util.Map.of(
            net.minecraft.core.Direction.NORTH, BlockStateProperties.NORTH, net.minecraft.core.Direction.EAST, BlockStateProperties.EAST,
            net.minecraft.core.Direction.SOUTH, BlockStateProperties.SOUTH, net.minecraft.core.Direction.WEST, BlockStateProperties.WEST);
    public IronBarsBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Minecraft's bars also have WATERLOGGED, absent here.
        builder.add(BlockStateProperties.NORTH, BlockStateProperties.EAST, BlockStateProperties.SOUTH, BlockStateProperties.WEST);
    }
}
