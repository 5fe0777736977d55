// Stand-in for StatType (Minecraft); only what Brivarix uses.
package net.minecraft.stats;

import net.minecraft.core.Registry;

public final class StatType<T> {

    private final Registry<T> registry;

    StatType(Registry<T> registry) { this.registry = registry; }

    public Stat<T> get(T value) { return new Stat<>(this, value); }

    public Registry<T> getRegistry() { return registry; }
}
