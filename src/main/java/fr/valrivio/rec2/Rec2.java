package fr.valrivio.rec2;

import fr.valrivio.rec2.altar.ComputerAltar;
import fr.valrivio.rec2.block.ComputerBlock;
import fr.valrivio.rec2.block.FacingShapeBlock;
import fr.valrivio.rec2.bunker.BunkerPortal;
import fr.valrivio.rec2.delivery.DeliveryEntities;
import fr.valrivio.rec2.entity.WatcherEntity;
import fr.valrivio.rec2.haunt.WatcherSighting;
import fr.valrivio.rec2.warroom.WarRoom;

import java.util.function.Function;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.Shapes;

/**
 * Mod entry point; the static blocks, items and entity are registered when this class loads,
 * before onInitialize runs.
 */
public class Rec2 implements ModInitializer {
	public static final String MOD_ID = "rec2";

	public static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath(MOD_ID, path);
	}

	// --- Blocks and items ---

	public static final Block DESK = register("desk",
			properties -> new FacingShapeBlock(Shapes.or(
					// desktop plate
					Block.box(0, 13, 0, 16, 16, 16),
					// one side panel
					Block.box(12, 0, 1, 15, 13, 15),
					// other side panel
					Block.box(1, 0, 1, 4, 13, 15)
				), properties),
			BlockBehaviour.Properties.of()
					.mapColor(MapColor.METAL)
					.strength(2)
					.sound(SoundType.METAL)
					.noOcclusion());

	/**
	 * Emits light level 6 in every block state.
	 */
	public static final Block COMPUTER = register("computer",
			properties -> new ComputerBlock(Shapes.or(
					Block.box(1, 0, 3, 15, 14, 16),
					Block.box(0.5, 0, 0.5, 14, 1.5, 4.5)
				), properties),
			BlockBehaviour.Properties.of()
					.mapColor(MapColor.SAND)
					.strength(1)
					.sound(SoundType.METAL)
					.noOcclusion()
					// The screen glows dimly.
					.lightLevel(state -> 6));

	/**
	 * Registers a block and a matching block item under the same rec2 id; the key is set on the
	 * properties before the factory builds the block.
	 */
	private static Block register(String name, Function<BlockBehaviour.Properties, Block> factory,
			BlockBehaviour.Properties settings) {
		ResourceKey<Block> blockKey = ResourceKey.create(Registries.BLOCK, id(name));
		Block block = Registry.register(BuiltInRegistries.BLOCK, blockKey, factory.apply(settings.setId(blockKey)));
		ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, id(name));
		Registry.register(BuiltInRegistries.ITEM, itemKey,
				new BlockItem(block, new Item.Properties().setId(itemKey).useBlockDescriptionPrefix()));
		return block;
	}

	// --- The watcher ---

	public static final ResourceKey<EntityType<?>> WATCHER_KEY = ResourceKey.create(Registries.ENTITY_TYPE,
			id("watcher"));

	/**
	 * Hitbox is 0.7 wide by 2.4 tall, and the eyes sit at 2.1.
	 */
	public static final EntityType<WatcherEntity> WATCHER = Registry.register(BuiltInRegistries.ENTITY_TYPE,
			WATCHER_KEY,
			EntityType.Builder.of(WatcherEntity::new, MobCategory.MONSTER)
					.sized(0.7f, 2.4f)
					.eyeHeight(2.1f)
					.clientTrackingRange(10)
					.build(WATCHER_KEY));

	public static final ResourceKey<Item> WATCHER_EGG_KEY = ResourceKey.create(Registries.ITEM,
			id("watcher_spawn_egg"));

	/**
	 * Depends on WATCHER, so it must be declared after the entity type.
	 */
	public static final Item WATCHER_EGG = Registry.register(BuiltInRegistries.ITEM, WATCHER_EGG_KEY,
			new SpawnEggItem(new Item.Properties().setId(WATCHER_EGG_KEY).spawnEgg(WATCHER)));

	@Override
	public void onInitialize() {
		// Folders are renamed before anything else reads rec2 config or game folders.
		LegacyIds.migrateGameFolders();
		// World renaming is hooked to SERVER_STARTING so it comes before StoryWorld looks for its
		// rec2 marker at SERVER_STARTED.
		LegacyIds.register();

		FabricDefaultAttributeRegistry.register(WATCHER, WatcherEntity.createAttributes());

		// Put the blocks and the spawn egg in the creative tabs.
		CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS)
				.register(output -> {
					output.accept(DESK);
					output.accept(COMPUTER);
				});
		CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.SPAWN_EGGS)
				.register(output -> output.accept(WATCHER_EGG));

		StoryWorld.register();
		ComputerAltar.register();
		DeliveryEntities.init();
		WatcherSighting.register();
		BunkerPortal.register();
		WarRoom.init();
		// Runs last, so aliases cover every rec2 id registered by the calls above.
		LegacyIds.addAliases();
	}
}
