// Stand-in for Stat (Minecraft); only what Brivarix uses.
package net.minecraft.stats;

public record Stat<T>(StatType<T> type, T value) {}
