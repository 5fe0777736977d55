// Stand-in for Sheep (Minecraft); only what Brivarix uses.
package net.minecraft.world.entity.animal.sheep;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Shearable;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;

public class Sheep extends Animal implements Shearable {

    private boolean sheared;

    public Sheep(EntityType<?> type, Level level) { super(type, level); }

    /** Wool colour; the stand-in's sheep are white. */
    public DyeColor getColor() { return DyeColor.WHITE; }

    public boolean isSheared() { return sheared; }

    public void setSheared(boolean sheared) { this.sheared = sheared; }

    @Override public boolean readyForShearing() { return isAlive() && !sheared && !isBaby(); }
}
