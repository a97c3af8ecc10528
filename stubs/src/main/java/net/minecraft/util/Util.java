// Stand-in for the host's Util. Its clock is the game's: it moves 50 ms with each tick the stand-in runs,
// so that timelines written against real time play the same way on every run.
package net.minecraft.util;

public final class Util {
    private static long millis = 1_000_000L;

    private Util() {
    }

    public static long getMillis() {
        return millis;
    }

    /** Moves the clock on; the stand-in game calls it once a tick. */
    public static void advance(long ms) {
        millis += ms;
    }
}
