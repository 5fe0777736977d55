// Stand-in for Item (Minecraft); only what Brivarix uses.
package net.minecraft.world.item;

public class Item {}
