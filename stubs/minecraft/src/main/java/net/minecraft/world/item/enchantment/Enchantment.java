// Stand-in for Enchantment (Minecraft); only what Brivarix uses.
package net.minecraft.world.item.enchantment;

public class Enchantment {}
