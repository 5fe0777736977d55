// Stand-in for Registry (Minecraft); only what Brivarix uses.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Registry<T> implements Iterable<T> {

    private final ResourceKey<Registry<T>> key;
    private final Function<Identifier, T> factory;
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();

    /** {@code factory} makes the entry for an id that is not registered yet. */
    public Registry(ResourceKey<Registry<T>> key, Function<Identifier, T> factory) {
        this.key = key;
        this.factory = factory;
    }

    public ResourceKey<Registry<T>> key() { return key; }

    public synchronized <V extends T> V register(Identifier id, V value) {
        // A repeated id replaces the old value here; Minecraft's registries throw on duplicates.
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    /** The id of a registered entry, or null. */
    public synchronized Identifier getKey(T value) { return byValue.get(value); }

    /** The entry for an id, registered now if it is new. */
    public synchronized T getOrRegister(Identifier id) {
        T value = byId.get(id);
        return value != null ? value : register(id, factory.apply(id));
    }

    public Holder<T> wrapAsHolder(T value) {
        Identifier id = getKey(value);
        return new Holder<>(id == null ? null : ResourceKey.create(key, id), value);
    }

    /** Iterates a copy, so entries may be registered meanwhile. */
    @Override public synchronized Iterator<T> iterator() { return List.copyOf(byId.values()).iterator(); }
}
