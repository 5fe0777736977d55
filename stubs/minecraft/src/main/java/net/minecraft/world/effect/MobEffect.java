// Stand-in for MobEffect (Minecraft); only what Brivarix uses.
package net.minecraft.world.effect;

public class MobEffect {}
