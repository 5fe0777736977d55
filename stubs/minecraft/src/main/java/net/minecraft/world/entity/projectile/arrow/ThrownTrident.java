// Stand-in for ThrownTrident (Minecraft); only what Brivarix uses.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ThrownTrident extends AbstractArrow {
    public ThrownTrident(EntityType<?> type, Level level) { super(type, level); }
}
