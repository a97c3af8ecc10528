// Stand-in for GeckoLib's AnimationTest: what a controller's handler sees and sets.
package com.geckolib.animation;

public final class AnimationTest<T> {
    private RawAnimation animation;

    public PlayState setAndContinue(RawAnimation animation) {
        this.animation = animation;
        return PlayState.CONTINUE;
    }

    public RawAnimation animation() {
        return animation;
    }
}
