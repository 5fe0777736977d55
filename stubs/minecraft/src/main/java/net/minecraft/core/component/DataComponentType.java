// Stand-in for DataComponentType (Minecraft); only what Brivarix uses.
package net.minecraft.core.component;

public record DataComponentType<T>(String name) {}
