package fr.valrivio.rec2.client.glitch;

import fr.valrivio.rec2.altar.ComputerAltar;
import fr.valrivio.rec2.client.devices.WebcamRecorder;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/**
 * Effet de l'autel terminé (rire + choc). Écoute le signal {@link ComputerAltar#onBuilt} et,
 * après un court délai, déclenche le glitch plein écran + le rire. Côté client uniquement.
 */
public final class BuiltEffect {

    private static final SoundEvent LAUGH = SoundEvent.createVariableRangeEvent(
            Identifier.fromNamespaceAndPath("rec2", "rire_demoniaque"));

    private static final int DELAY_TICKS = 20;   // ~1s après la construction
    private static final long GLITCH_MS = 1800L;

    /**
     * -1 means idle. A value of 0 or more is the number of ticks left before the effect fires.
     */
    private static volatile int countdown = -1;

    private BuiltEffect() {}

    public static void register() {
        // Assigning here replaces any listener set earlier. A second build resets the countdown.
        ComputerAltar.onBuilt = () -> {
            countdown = DELAY_TICKS;
            WebcamRecorder.record(9, "premier_screamer");
        };
        ClientTickEvents.END_CLIENT_TICK.register(BuiltEffect::tick);
    }

    private static void tick(Minecraft mc) {
        if (countdown < 0) return;
        // Post-decrement fires on the tick that reads 0, then leaves -1, so the effect runs once
        // per build. With DELAY_TICKS 20 it fires on the 21st tick.
        if (countdown-- == 0) {
            GlitchLauncher.launch(GLITCH_MS);
            mc.getSoundManager().play(
                    SimpleSoundInstance.forUI(LAUGH, 1.0f, 1.0f));
        }
    }
}
