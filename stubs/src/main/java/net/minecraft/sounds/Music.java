// Stand-in for the host's Music: a background track.
package net.minecraft.sounds;

public record Music(SoundEvent event) {
}
