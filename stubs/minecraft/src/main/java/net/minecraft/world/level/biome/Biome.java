// Stand-in for Biome (Minecraft); only what Brivarix uses.
package net.minecraft.world.level.biome;

public class Biome {}
