// Stand-in for Abilities (Minecraft); only what Brivarix uses.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean flying;
}
