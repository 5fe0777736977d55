// Stand-in for AdvancementHolder (Minecraft); only what Brivarix uses.
package net.minecraft.advancements;

import net.minecraft.resources.Identifier;

public record AdvancementHolder(Identifier id, Advancement value) {}
