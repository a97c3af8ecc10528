// Stand-in for the host's Options: the player's game settings that the mod reads.
package net.minecraft.client;

import net.minecraft.sounds.SoundSource;

public class Options {
    public String languageCode = "en_us";
    private CameraType cameraType = CameraType.FIRST_PERSON;

    /**
     * Fixed at full volume, whatever the player's setting.
     */
    public float getSoundSourceVolume(SoundSource source) {
        return 1.0F;
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType type) {
        if (type != cameraType) System.out.println("[screen] camera " + type.name().toLowerCase(java.util.Locale.ROOT));
        cameraType = type;
    }

    public int getEffectiveRenderDistance() {
        return 12;
    }
}
