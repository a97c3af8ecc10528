// Stand-in for GeckoLib's AnimatableInstanceCache: the controllers of one animatable.
package com.geckolib.animatable.instance;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.manager.AnimatableManager;

public final class AnimatableInstanceCache {
    private final AnimatableManager.ControllerRegistrar controllers = new AnimatableManager.ControllerRegistrar();

    public AnimatableInstanceCache(GeoAnimatable animatable) {
        animatable.registerControllers(controllers);
    }

    public AnimatableManager.ControllerRegistrar controllers() {
        return controllers;
    }
}
