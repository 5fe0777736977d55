// Stand-in for CriterionTrigger (Minecraft); only what Brivarix uses.
package net.minecraft.advancements;

public interface CriterionTrigger<T> {}
