// Stand-in for BedBlock (Minecraft); only what Brivarix uses.
package net.minecraft.world.level.block;

public class BedBlock extends Block {}
