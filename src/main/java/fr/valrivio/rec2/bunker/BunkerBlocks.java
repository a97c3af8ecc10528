/*
 * Registers the bunker portal block and three frame blocks while the class's static fields
 * initialise, and gives each frame block a matching block item. registerBlock builds a
 * block-registry key from Rec2.id(name) and stamps it onto the properties with setId before the
 * factory constructs the block. registerWithItem adds the item registration on top of that.
 * Because all of this runs in static initialisers, registration happens when the class is first
 * loaded.
 */
package fr.valrivio.rec2.bunker;

import fr.valrivio.rec2.Rec2;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/** Blocs de la dimension bunker du rec2 : le portail et les blocs de son cadre. */
public final class BunkerBlocks {

    /**
     * Portail overworld <-> bunker : traversable, incassable, immobile face aux pistons,
     * lumineux et sans butin.
     */
    public static final Block PORTAL = registerBlock("bunker_portal",
            BunkerPortalBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_RED)
                    .noCollision()
                    .strength(-1.0f)
                    .sound(SoundType.GLASS)
                    .lightLevel(state -> 9)
                    .pushReaction(PushReaction.IMMOVEABLE)
                    .noLootTable()
                    .noOcclusion());

    /** Bloc de cadre du portail, légèrement lumineux. */
    public static final Block FRAME = registerWithItem("portal_frame",
            Block::new, frame().lightLevel(state -> 3));
    /** Coin du cadre du portail. */
    public static final Block FRAME_CORNER = registerWithItem("portal_frame_corner", Block::new, frame());
    /** Grille de ventilation du cadre du portail. */
    public static final Block FRAME_VENT = registerWithItem("portal_frame_vent", Block::new, frame());

    /** Propriétés communes du cadre : incassable, résistant aux explosions, sans butin. */
    private static BlockBehaviour.Properties frame() {
        // A fresh Properties is built on each call, so the extra light level given to FRAME does
        // not leak into FRAME_CORNER or FRAME_VENT. Hardness -1 makes the block unbreakable, and
        // 3,600,000 is its explosion resistance.
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_BLACK)
                .strength(-1.0f, 3_600_000.0f)
                .sound(SoundType.NETHERITE_BLOCK)
                .noLootTable();
    }

    private BunkerBlocks() {}

    /**
     * Has no body: calling it only forces class loading, which runs the registrations above.
     */
    public static void init() {}

    private static Block registerBlock(
            String name,
            Function<BlockBehaviour.Properties, Block> factory,
            BlockBehaviour.Properties properties) {
        final ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Rec2.id(name));
        // setId must come before factory.apply so the properties already carry the key when the
        // block is constructed.
        return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(properties.setId(key)));
    }

    private static Block registerWithItem(
            String name,
            Function<BlockBehaviour.Properties, Block> factory,
            BlockBehaviour.Properties properties) {
        final Block block = registerBlock(name, factory, properties);
        // Uses the block's name but the item registry, so the block and its item share one
        // identifier.
        final ResourceKey<Item> itemKey =
                ResourceKey.create(Registries.ITEM, Rec2.id(name));
        // useBlockDescriptionPrefix makes the item use the block's translation key instead of an
        // item key.
        Registry.register(BuiltInRegistries.ITEM, itemKey,
                new BlockItem(block, new Item.Properties()
                        .setId(itemKey)
                        .useBlockDescriptionPrefix()));
        return block;
    }
}
