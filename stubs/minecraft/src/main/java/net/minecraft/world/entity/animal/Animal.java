// Stand-in for Animal (Minecraft); only what Brivarix uses.
package net.minecraft.world.entity.animal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Animal extends AgeableMob {

    private Player loveCause;

    public Animal(EntityType<?> type, Level level) { super(type, level); }

    /** The player who fed this animal into love mode, or null. */
    public Player getLoveCause() { return loveCause; }

    /** The parents' love mode ends and their baby joins the level. */
    public void finalizeSpawnChildFromBreeding(ServerLevel level, Animal partner, AgeableMob child) {
        // Minecraft also sets a breeding cooldown and drops experience.
        child.setBaby(true);
        level.addFreshEntity(child);
        loveCause = null;
        partner.loveCause = null;
    }
}
