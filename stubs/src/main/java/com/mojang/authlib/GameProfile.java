// Stand-in for authlib's GameProfile: a player's id, name and properties.
package com.mojang.authlib;

import java.util.Map;
import java.util.UUID;

public record GameProfile(UUID id, String name, Map<String, String> properties) {
    public GameProfile(UUID id, String name) {
        this(id, name, Map.of());
    }
}
