// Stand-in for Merchant (Minecraft); only what Brivarix uses.
package net.minecraft.world.item.trading;

public interface Merchant {}
