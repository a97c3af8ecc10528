package fr.valrivio.rec2.bunker;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.Portal;
import net.minecraft.world.level.portal.TeleportTransition;

/**
 * Le portail overworld <-> bunker : un ovale de blocs traversables dans un cadre. Une entité
 * qui y entre part vers {@link BunkerDimension#destination}.
 */
public class BunkerPortalBlock extends Block implements Portal {
    /** Plan of the oval: the axis of its width. */
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;

    /**
     * The gate, bottom row first, 5 wide (lx -2..2) and 8 high (ly 0..7): C corner, F frame,
     * V vent, P portal.
     */
    private static final String[] OVAL = {
            "CFVFC",
            "FFPFF",
            "FPPPF",
            "FPPPF",
            "FPPPF",
            "FPPPF",
            "FFPFF",
            "CFVFC",
    };

    public BunkerPortalBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AXIS);
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        entity.setAsInsidePortal(this, pos);
    }

    @Override
    public TeleportTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos) {
        return BunkerDimension.destination(level, entity);
    }

    /**
     * Pose l'ovale par {@code at(lx, ly)}, lx le long de {@code right}, ly vers le haut. Poser
     * deux fois donne le même ovale.
     */
    public static void placeOval(ServerLevel level, BiFunction<Integer, Integer, BlockPos> at, Direction right) {
        BlockState portal = BunkerBlocks.PORTAL.defaultBlockState().setValue(AXIS, right.getAxis());
        for (int ly = 0; ly < OVAL.length; ly++) {
            for (int lx = -2; lx <= 2; lx++) {
                BlockState state = switch (OVAL[ly].charAt(lx + 2)) {
                    case 'C' -> BunkerBlocks.FRAME_CORNER.defaultBlockState();
                    case 'V' -> BunkerBlocks.FRAME_VENT.defaultBlockState();
                    case 'P' -> portal;
                    default -> BunkerBlocks.FRAME.defaultBlockState();
                };
                level.setBlock(at.apply(lx, ly), state, Block.UPDATE_CLIENTS);
            }
        }
    }
}
