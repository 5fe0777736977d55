// Stand-in for AbstractArrow (Minecraft); only what Brivarix uses.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class AbstractArrow extends Entity {
    public AbstractArrow(EntityType<?> type, Level level) { super(type, level); }
}
