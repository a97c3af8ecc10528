// Stand-in for GeckoLib's DefaultedEntityGeoModel: the files GeckoLib's layout gives an entity of that name.
package com.geckolib.model;

import net.minecraft.resources.Identifier;

public class DefaultedEntityGeoModel<T> extends GeoModel<T> {
    private final Identifier name;

    public DefaultedEntityGeoModel(Identifier name) {
        this.name = name;
    }

    @Override
    public Identifier getModelResource(T animatable) {
        return name.withPath("geckolib/models/entity/" + name.getPath() + ".geo.json");
    }

    @Override
    public Identifier getAnimationResource(T animatable) {
        return name.withPath("geckolib/animations/entity/" + name.getPath() + ".animation.json");
    }

    @Override
    public Identifier getTextureResource(T animatable) {
        return name.withPath("textures/entity/" + name.getPath() + ".png");
    }
}
