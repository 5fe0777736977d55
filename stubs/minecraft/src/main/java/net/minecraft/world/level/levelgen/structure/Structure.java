// Stand-in for Structure (Minecraft); only what Brivarix uses.
package net.minecraft.world.level.levelgen.structure;

public class Structure {}
