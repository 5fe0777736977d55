// Stand-in for AbstractHorse (Minecraft); only what Brivarix uses.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class AbstractHorse extends Animal {

    private Player owner;

    public AbstractHorse(EntityType<?> type, Level level) { super(type, level); }

    /** True when the horse was untamed and is now the player's. */
    public boolean tameWithName(Player player) {
        if (owner != null) return false;
        owner = player;
        return true;
    }
}
