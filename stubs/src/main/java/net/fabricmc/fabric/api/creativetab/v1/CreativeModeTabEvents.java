// Stand-in for Fabric API's CreativeModeTabEvents: listeners that add entries to a creative tab.
package net.fabricmc.fabric.api.creativetab.v1;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.ItemLike;

public final class CreativeModeTabEvents {
    public interface Output {
        void accept(ItemLike item);
    }

    public interface ModifyOutput {
        void modifyOutput(Output output);
    }

    private static final Map<ResourceKey<CreativeModeTab>, Event<ModifyOutput>> EVENTS = new HashMap<>();

    private CreativeModeTabEvents() {
    }

    public static Event<ModifyOutput> modifyOutputEvent(ResourceKey<CreativeModeTab> tab) {
        return EVENTS.computeIfAbsent(tab, t -> new Event<>(ls -> out -> ls.forEach(l -> l.modifyOutput(out))));
    }
}
