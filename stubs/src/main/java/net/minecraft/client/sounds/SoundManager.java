// Stand-in for the host's SoundManager: prints each sound started or stopped and keeps those playing.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();

    /**
     * Nothing is heard here; the game's manager hands the sound to its audio engine.
     */
    public void play(SoundInstance sound) {
        playing.add(sound);
        System.out.printf(Locale.ROOT, "[sound] %s volume %.2f pitch %.2f%n", sound.getLocation(), sound.getVolume(), sound.getPitch());
    }

    public void stop(SoundInstance sound) {
        if (playing.remove(sound)) System.out.println("[sound] stopped " + sound.getLocation());
    }

    public void stop() {
        playing.clear();
    }

    /** Ticks the tickable sounds; a stopped one ends. */
    public void tick() {
        for (SoundInstance s : List.copyOf(playing)) {
            if (s instanceof net.minecraft.client.resources.sounds.AbstractTickableSoundInstance t) {
                if (!t.isStopped()) t.tick();
                if (t.isStopped()) stop(s);
            } else {
                // Sounds that do not tick are over once started.
                playing.remove(s);
            }
        }
    }

    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound);
    }
}
