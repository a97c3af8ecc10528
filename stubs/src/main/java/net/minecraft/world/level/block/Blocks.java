// Stand-in for the host's Blocks: the vanilla blocks the mod places or reads, registered under their ids.
package net.minecraft.world.level.block;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    public static final Block AIR = register("air", Block::new, BlockBehaviour.Properties.of().noCollision());
    public static final Block STONE = register("stone");
    public static final Block GRASS_BLOCK = register("grass_block");
    public static final Block DIRT = register("dirt");
    public static final Block COARSE_DIRT = register("coarse_dirt");
    public static final Block GRAVEL = register("gravel");
    public static final Block SAND = register("sand");
    public static final Block SMOOTH_STONE = register("smooth_stone");
    public static final Block GLASS = register("glass");
    public static final Block OAK_PLANKS = register("oak_planks");
    public static final Block BARREL = register("barrel");
    public static final Block REDSTONE_BLOCK = register("redstone_block");
    public static final Block REDSTONE_WIRE = register("redstone_wire", Block::new, BlockBehaviour.Properties.of().noCollision());
    public static final Block WATER = register("water", Block::new, BlockBehaviour.Properties.of().noCollision());
    /**
     * A plain block here, without the LEVEL property Minecraft's water cauldron has.
     */
    public static final Block WATER_CAULDRON = register("water_cauldron");
    public static final Block IRON_BARS = register("iron_bars", IronBarsBlock::new, BlockBehaviour.Properties.of().noOcclusion());
    public static final Block IRON_DOOR = register("iron_door", DoorBlock::new, BlockBehaviour.Properties.of().noOcclusion());
    public static final Block IRON_TRAPDOOR = register("iron_trapdoor", TrapDoorBlock::new, BlockBehaviour.Properties.of().noOcclusion());
    public static final Block LADDER = register("ladder", LadderBlock::new, BlockBehaviour.Properties.of().noOcclusion());
    public static final Block LEVER = register("lever", LeverBlock::new, BlockBehaviour.Properties.of().noCollision());
    public static final Block STONE_BUTTON = register("stone_button", ButtonBlock::new, BlockBehaviour.Properties.of().noCollision());
    /**
     * Only FACING here; Minecraft's ObserverBlock also has POWERED.
     */
    public static final Block OBSERVER = register("observer", DirectionalBlock::new, BlockBehaviour.Properties.of());
    public static final Block REDSTONE_LAMP = register("redstone_lamp", RedstoneLampBlock::new,
            BlockBehaviour.Properties.of().lightLevel(state -> state.getValue(RedstoneLampBlock.LIT) ? 15 : 0));
    public static final Block SPRUCE_WALL_SIGN = register("spruce_wall_sign", WallSignBlock::new, BlockBehaviour.Properties.of().noCollision());
    public static final Block OAK_SIGN = register("oak_sign", StandingSignBlock::new, BlockBehaviour.Properties.of().noCollision());

    static {
        for (String colour : new String[] {"white", "light_gray", "gray", "black", "yellow", "red"}) register(colour + "_concrete");
    }

    private Blocks() {
    }

    /** Touching this loads the class, which registers the blocks above. */
    public static void bootstrap() {
    }

    private static Block register(String name) {
        return register(name, Block::new, BlockBehaviour.Properties.of());
    }

    private static Block register(String name, Function<BlockBehaviour.Properties, Block> factory, BlockBehaviour.Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(properties.setId(key)));
    }
}
