package fr.valrivio.rec2.client.ending;

import fr.valrivio.rec2.Rec2;
import fr.valrivio.rec2.bunker.BunkerDimension;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * The finale's two cues: "fin_bunker" while in the bunker dimension before the ending,
 * "fin_observateur" while the ending screen stage runs. Vanilla music is stopped while a
 * cue is wanted, and a cue that is no longer wanted fades out before the next one starts.
 */
public final class EndingMusic {
    private static final SoundEvent BUNKER = SoundEvent.createVariableRangeEvent(Rec2.id("fin_bunker"));
    private static final SoundEvent WATCHER = SoundEvent.createVariableRangeEvent(Rec2.id("fin_observateur"));

    public enum Track {
        NONE, BUNKER, WATCHER
    }

    /** The cue wanted this tick. */
    private static Track wanted = Track.NONE;
    private static Music playing;

    private EndingMusic() {
    }

    public static Track current() {
        return wanted;
    }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(EndingMusic::tick);
    }

    private static void tick(Minecraft mc) {
        wanted = choose(mc);
        if (playing != null && !mc.getSoundManager().isActive(playing)) {
            playing = null; // the game stopped it (a world left) or it ran out
        }
        // A cue that is no longer wanted, or has ended, is told to fade. A non-looping cue that
        // ended is replaced below while still wanted, so the Watcher cue repeats.
        if (playing != null && (playing.track != wanted || playing.isStopped())) {
            playing.fadeOut();
            if (playing.isStopped()) {
                playing = null;
            }
        }
        if (wanted != Track.NONE) {
            mc.getMusicManager().stopPlaying(); // keep vanilla music silent under the cue
            // While the old cue is still fading, no new one starts, so two cues never overlap.
            if (playing == null || playing.isStopped()) {
                playing = new Music(wanted);
                mc.getSoundManager().play(playing);
            }
        }
    }

    private static Track choose(Minecraft mc) {
        if (mc.player == null || mc.level == null || mc.gui.screen() instanceof CreditsScreen) {
            return Track.NONE; // no cue under the credits
        }
        return switch (Ending.stage()) {
            case SCREEN -> Track.WATCHER;
            // Silent on purpose while the Watcher stands behind the player.
            case BEHIND -> Track.NONE;
            case DONE -> Track.NONE;
            // Covers IDLE and SPAWNING.
            default -> mc.level.dimension().equals(BunkerDimension.KEY) ? Track.BUNKER : Track.NONE;
        };
    }

    /** A finale cue: non-positional, fading in on start and out when dropped. */
    private static final class Music extends AbstractTickableSoundInstance {
        final Track track;
        private boolean fading;
        private float level;

        Music(Track track) {
            super(track == Track.BUNKER ? BUNKER : WATCHER, SoundSource.AMBIENT, RandomSource.create());
            this.track = track;
            // Only the bunker cue loops; the Watcher cue is restarted by EndingMusic.tick when it
            // ends.
            this.looping = track == Track.BUNKER;
            this.delay = 0;
            this.relative = true; // full music volume, no spatial attenuation
            this.attenuation = SoundInstance.Attenuation.NONE;
            this.level = track == Track.WATCHER ? 1f : 0f; // bunker from silence, Watcher full
            this.volume = this.level;
        }

        void fadeOut() {
            fading = true;
        }

        @Override
        public void tick() {
            // Watcher cue stays full; bunker swells in over ~4 s; fading out takes 1.5 s
            level = fading ? level - 0.05f / 1.5f : Math.min(1f, level + 0.0125f);
            // Stopping here is what lets tick drop the instance and start the next cue.
            if (level <= 0f) {
                stop();
                return;
            }
            // The bunker cue peaks at 80% volume.
            this.volume = level * (track == Track.BUNKER ? 0.8f : 1f);
        }

        @Override
        public boolean canStartSilent() {
            // The bunker cue starts at volume 0, which the sound engine might otherwise skip.
            return true; // the opening swell can be inaudible for a few ticks
        }
    }
}
