// Stand-in for GeckoLib's GeoModel: where an animatable's geometry, animations and texture are.
package com.geckolib.model;

import net.minecraft.resources.Identifier;

public abstract class GeoModel<T> {
    public abstract Identifier getModelResource(T animatable);

    public abstract Identifier getAnimationResource(T animatable);

    public abstract Identifier getTextureResource(T animatable);
}
