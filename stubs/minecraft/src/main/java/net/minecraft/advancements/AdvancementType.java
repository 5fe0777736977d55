// Stand-in for AdvancementType (Minecraft); only what Brivarix uses.
package net.minecraft.advancements;

public enum AdvancementType { TASK, CHALLENGE, GOAL }
