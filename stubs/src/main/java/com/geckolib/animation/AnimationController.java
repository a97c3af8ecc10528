// Stand-in for GeckoLib's AnimationController: a name and the handler that picks the animation.
package com.geckolib.animation;

public final class AnimationController<T> {
    public interface AnimationStateHandler<T> {
        PlayState handle(AnimationTest<T> test);
    }

    private final String name;
    private final AnimationStateHandler<T> handler;

    public AnimationController(String name, AnimationStateHandler<T> handler) {
        this.name = name;
        this.handler = handler;
    }

    public String name() {
        return name;
    }

    /** The animation the handler picks now. */
    public RawAnimation current() {
        AnimationTest<T> test = new AnimationTest<>();
        return handler.handle(test) == PlayState.CONTINUE ? test.animation() : null;
    }
}
