// Stand-in for Criterion (Minecraft); only what Brivarix uses.
package net.minecraft.advancements;

public record Criterion<T>(CriterionTrigger<T> trigger, T triggerInstance) {}
