// Stand-in for GeckoLib's RawAnimation: a named sequence of animations.
package com.geckolib.animation;

import java.util.ArrayList;
import java.util.List;

public final class RawAnimation {
    private final List<String> stages = new ArrayList<>();

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    public RawAnimation thenLoop(String name) {
        stages.add(name + " (loop)");
        return this;
    }

    public List<String> stages() {
        return stages;
    }
}
