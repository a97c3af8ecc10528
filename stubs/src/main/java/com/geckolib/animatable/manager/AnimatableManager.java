// Stand-in for GeckoLib's AnimatableManager.
package com.geckolib.animatable.manager;

import java.util.ArrayList;
import java.util.List;

import com.geckolib.animation.AnimationController;

public final class AnimatableManager {
    private AnimatableManager() {
    }

    public static final class ControllerRegistrar {
        private final List<AnimationController<?>> controllers = new ArrayList<>();

        public ControllerRegistrar add(AnimationController<?> controller) {
            controllers.add(controller);
            return this;
        }

        public List<AnimationController<?>> controllers() {
            return controllers;
        }
    }
}
