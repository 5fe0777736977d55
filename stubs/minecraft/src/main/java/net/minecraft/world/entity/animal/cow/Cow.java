// Stand-in for Cow (Minecraft); only what Brivarix uses.
package net.minecraft.world.entity.animal.cow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class Cow extends Animal {
    public Cow(EntityType<?> type, Level level) { super(type, level); }
}
