// Stand-in for TamableAnimal (Minecraft); only what Brivarix uses.
package net.minecraft.world.entity;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class TamableAnimal extends Animal {

    private boolean tame;

    public TamableAnimal(EntityType<?> type, Level level) { super(type, level); }

    /**
     * Always false in this stub, since nothing sets it.
     */
    public boolean isTame() { return tame; }
}
