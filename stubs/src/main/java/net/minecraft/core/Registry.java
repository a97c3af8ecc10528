// Stand-in for the host's Registry: a plain map from identifiers to values, with aliases for renamed ids.
package net.minecraft.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> ids = new LinkedHashMap<>();
    private final Map<Identifier, Identifier> aliases = new LinkedHashMap<>();
    private final Identifier defaultId;

    public Registry(ResourceKey<? extends Registry<T>> key, Identifier defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    public static <T, V extends T> V register(Registry<T> registry, ResourceKey<T> key, V value) {
        return registry.add(key.identifier(), value);
    }

    public static <T, V extends T> V register(Registry<T> registry, Identifier id, V value) {
        return registry.add(id, value);
    }

    /**
     * Additions are never refused here; the game's registries freeze after startup and then throw.
     */
    public <V extends T> V add(Identifier id, V value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate id " + id + " in " + key.identifier());
        byId.put(id, value);
        ids.put(value, id);
        return value;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /** Old id now read as the new one, as the game does for renamed content. */
    public void addAlias(Identifier from, Identifier to) {
        aliases.putIfAbsent(from, to);
    }

    public boolean containsKey(Identifier id) {
        return byId.containsKey(aliases.getOrDefault(id, id));
    }

    public Optional<T> getOptional(Identifier id) {
        return id == null ? Optional.empty() : Optional.ofNullable(byId.get(aliases.getOrDefault(id, id)));
    }

    /** The value, or the registry's default value (air for blocks and items) when missing. */
    public T getValue(Identifier id) {
        return getOptional(id).orElseGet(() -> defaultId == null ? null : byId.get(defaultId));
    }

    public Identifier getKey(T value) {
        Identifier id = ids.get(value);
        return id != null ? id : defaultId;
    }

    public java.util.Set<Identifier> keySet() {
        return byId.keySet();
    }

    @Override
    public Iterator<T> iterator() {
        return byId.values().iterator();
    }
}
