// Stand-in for BlockEntity (Minecraft); only what Brivarix uses.
package net.minecraft.world.level.block.entity;

public class BlockEntity {}
