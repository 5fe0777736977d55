// Stand-in for ServerLivingEntityEvents (Fabric API); only what Brivarix uses.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ConversionParams;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public final class ServerLivingEntityEvents {
    private ServerLivingEntityEvents() {}

    public static final Event<AfterDeath> AFTER_DEATH = new Event<>();
    public static final Event<AfterDamage> AFTER_DAMAGE = new Event<>();
    public static final Event<MobConversion> MOB_CONVERSION = new Event<>();

    public interface AfterDeath { void afterDeath(LivingEntity entity, DamageSource damageSource); }

    public interface AfterDamage {
        void afterDamage(LivingEntity entity, DamageSource source, float baseDamage, float damageTaken,
                boolean blocked);
    }

    public interface MobConversion { void onConversion(Mob previous, Mob converted, ConversionParams params); }
}
