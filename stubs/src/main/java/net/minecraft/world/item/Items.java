// Stand-in for the host's Items: the vanilla items, registered under their ids (block items for the blocks).
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;

public final class Items {
    public static final Item AIR = register("air");

    static {
        for (Block block : BuiltInRegistries.BLOCK) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            // Only blocks with collision get a block item here, while Minecraft also gives items
            // to blocks without collision.
            if (!BuiltInRegistries.ITEM.containsKey(id) && block.properties().hasCollision) {
                Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(block, new Item.Properties()
                        .setId(ResourceKey.create(Registries.ITEM, id)).useBlockDescriptionPrefix()));
            }
        }
        for (String name : new String[] {"iron_ingot", "diamond", "emerald", "redstone", "coal", "bread", "torch", "map",
                "arrow", "elytra", "totem_of_undying", "command_block", "barrier", "bedrock", "spawner"}) {
            register(name);
        }
    }

    private Items() {
    }

    /** Touching this loads the class, which registers the items above. */
    public static void bootstrap() {
    }

    private static Item register(String name) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ITEM, key, new Item(new Item.Properties().setId(key)));
    }
}
