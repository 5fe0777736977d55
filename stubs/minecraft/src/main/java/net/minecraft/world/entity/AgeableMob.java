// Stand-in for AgeableMob (Minecraft); only what Brivarix uses.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class AgeableMob extends Mob {

    private boolean baby;

    public AgeableMob(EntityType<?> type, Level level) { super(type, level); }

    public boolean isBaby() { return baby; }

    public void setBaby(boolean baby) { this.baby = baby; }
}
