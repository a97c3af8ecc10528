// Stand-in for GeckoLib's AnimationController: the handler that picks the animation.
package com.geckolib.animation;

public final class AnimationController<T> {
    public interface AnimationStateHandler<T> {
        PlayState handle(AnimationTest<T> test);
    }

    private final AnimationStateHandler<T> handler;

    public AnimationController(String name, AnimationStateHandler<T> handler) {
        this.handler = handler;
    }

    /** The animation the handler picks now. */
    public RawAnimation current() {
        AnimationTest<T> test = new AnimationTest<>();
        return handler.handle(test) == PlayState.CONTINUE ? test.animation() : null;
    }
}
