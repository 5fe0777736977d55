// Stand-in for ItemStackTemplate (Minecraft); only what Brivarix uses.
package net.minecraft.world.item;

public record ItemStackTemplate(Item item) {}
