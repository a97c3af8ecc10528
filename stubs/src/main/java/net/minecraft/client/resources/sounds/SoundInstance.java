// Stand-in for the host's SoundInstance.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;

public interface SoundInstance {
    enum Attenuation { NONE, LINEAR }

    Identifier getLocation();

    default float getVolume() {
        return 1.0F;
    }

    default float getPitch() {
        return 1.0F;
    }
}
