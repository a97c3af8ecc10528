package fr.valrivio.rec2.block;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The computer built at the altar. Using it opens the desktop on the client, through a hook the
 * client side sets, so this class stays free of client classes.
 */
public class ComputerBlock extends FacingShapeBlock {
	/** Set by the client (PcScreen.register); called with the block's position. */
	public static volatile Consumer<BlockPos> clientOpener;

	public ComputerBlock(VoxelShape northShape, BlockBehaviour.Properties properties) {
		super(northShape, properties);
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		if (level.isClientSide()) {
			Consumer<BlockPos> opener = clientOpener;
			if (opener != null) {
				opener.accept(pos);
			}
		}
		return InteractionResult.SUCCESS;
	}
}
