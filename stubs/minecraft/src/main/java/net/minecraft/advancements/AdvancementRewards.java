// Stand-in for AdvancementRewards (Minecraft); only what Brivarix uses.
package net.minecraft.advancements;

public record AdvancementRewards(int experience) {
    public static final AdvancementRewards EMPTY = new AdvancementRewards(0);
}
