// Stand-in for the host's SoundEvents: the vanilla sounds the mod plays (some are holders, as in the game).
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class SoundEvents {
    public static final Holder.Reference<SoundEvent> AMBIENT_CAVE = holder("ambient.cave");
    public static final SoundEvent COPPER_BULB_TURN_OFF = event("block.copper_bulb.turn_off");
    public static final SoundEvent COPPER_BULB_TURN_ON = event("block.copper_bulb.turn_on");
    public static final SoundEvent IRON_TRAPDOOR_CLOSE = event("block.iron_trapdoor.close");
    public static final SoundEvent LEVER_CLICK = event("block.lever.click");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_BASS = holder("block.note_block.bass");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_BELL = holder("block.note_block.bell");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_BIT = holder("block.note_block.bit");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_CHIME = holder("block.note_block.chime");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_DIDGERIDOO = holder("block.note_block.didgeridoo");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_PLING = holder("block.note_block.pling");
    public static final SoundEvent PLAYER_DEATH = event("entity.player.death");
    public static final SoundEvent PLAYER_HURT = event("entity.player.hurt");
    public static final Holder.Reference<SoundEvent> UI_BUTTON_CLICK = holder("ui.button.click");
    public static final SoundEvent WARDEN_ROAR = event("entity.warden.roar");
    public static final SoundEvent WOODEN_DOOR_CLOSE = event("block.wooden_door.close");
    public static final SoundEvent WOOD_STEP = event("block.wood.step");

    private SoundEvents() {
    }

    private static SoundEvent event(String id) {
        return new SoundEvent(Identifier.withDefaultNamespace(id));
    }

    /**
     * These holders are bound directly and sit in no registry; the game's come from the sound
     * event registry.
     */
    private static Holder.Reference<SoundEvent> holder(String id) {
        return new Holder.Reference<>(ResourceKey.create(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("sound_event")),
                Identifier.withDefaultNamespace(id)), event(id));
    }
}
