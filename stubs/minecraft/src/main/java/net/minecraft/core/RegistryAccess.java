// Stand-in for RegistryAccess (Minecraft); only what Brivarix uses.
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public final class RegistryAccess {

    public static final RegistryAccess BUILTIN = new RegistryAccess();

    private RegistryAccess() {}

    @SuppressWarnings("unchecked")
    public <T> Registry<T> lookupOrThrow(ResourceKey<Registry<T>> key) {
        for (Registry<?> registry : BuiltInRegistries.ALL) {
            if (registry.key().equals(key)) return (Registry<T>) registry;
        }
        throw new IllegalStateException("Missing registry: " + key.identifier());
    }
}
