// Stand-in for the host's SoundManager: prints each sound started or stopped and keeps those playing.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();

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

    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound);
    }

    public List<SoundInstance> playing() {
        return playing;
    }
}
