// Stand-in for the host's MusicManager.
package net.minecraft.client.sounds;

public class MusicManager {
    /**
     * Does nothing here; the game stops the music that is playing.
     */
    public void stopPlaying() {
    }
}
