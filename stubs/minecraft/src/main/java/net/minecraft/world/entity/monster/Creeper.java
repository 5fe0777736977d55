// Stand-in for Creeper (Minecraft); only what Brivarix uses.
package net.minecraft.world.entity.monster;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Creeper extends Mob {

    private boolean powered;

    public Creeper(EntityType<?> type, Level level) { super(type, level); }

    /** Charged by lightning. */
    public boolean isPowered() { return powered; }

    @Override public void hurt(DamageSource source, float amount) {
        // Minecraft charges creepers in thunderHit, not through lightning damage as here.
        if (source.is(DamageTypeTags.IS_LIGHTNING)) powered = true;
        super.hurt(source, amount);
    }
}
