// Stand-in for the host's DeltaTracker: frames are drawn on whole ticks here.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = new DeltaTracker() {
    };
}
