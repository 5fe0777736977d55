// Stand-in for LivingEntity (Minecraft); only what Brivarix uses.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.entity.event.v1.EntitySleepEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {

    /** Ticks a player's hit still earns the kill credit. */
    private static final int KILL_CREDIT_TICKS = 100;

    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new ConcurrentHashMap<>();
    private float health = getMaxHealth();
    private Player lastHurtByPlayer;
    private int lastHurtByPlayerTime;
    private BlockPos sleepingPos;

    public LivingEntity(EntityType<?> type, Level level) { super(type, level); }

    protected LivingEntity(EntityType<?> type, Level level, UUID uuid) { super(type, level, uuid); }

    public float getHealth() { return health; }

    public void setHealth(float health) { this.health = Math.max(0f, Math.min(getMaxHealth(), health)); }

    /**
     * Fixed at 20 for every entity; Minecraft reads it from the max health attribute.
     */
    public float getMaxHealth() { return 20f; }

    @Override public boolean isAlive() { return super.isAlive() && health > 0f; }

    /** Mobs of the stand-in carry nothing. */
    public ItemStack getItemBySlot(EquipmentSlot slot) { return ItemStack.EMPTY; }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }

    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    /** Two points for each armour piece worn. */
    public int getArmorValue() {
        int armor = 0;
        for (EquipmentSlot s : List.of(EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD)) {
            if (!getItemBySlot(s).isEmpty()) armor += 2;
        }
        return armor;
    }

    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }

    public void addEffect(MobEffectInstance effect, Entity source) { onEffectAdded(effect, source); }

    /**
     * Replaces any active instance of the same effect outright, whereas Minecraft's addEffect
     * merges with a weaker or shorter one already running.
     */
    protected void onEffectAdded(MobEffectInstance effect, Entity source) {
        activeEffects.put(effect.getEffect(), effect);
    }

    public boolean isSleeping() { return sleepingPos != null; }

    public void startSleeping(BlockPos pos) {
        sleepingPos = pos;
        for (var l : EntitySleepEvents.START_SLEEPING.listeners()) l.onStartSleeping(this, pos);
    }

    public void stopSleeping() { sleepingPos = null; }

    /** The player whose hit in the last 100 ticks earns the kill, or null. */
    public LivingEntity getKillCredit() {
        return lastHurtByPlayer != null && tickCount - lastHurtByPlayerTime <= KILL_CREDIT_TICKS
                ? lastHurtByPlayer : null;
    }

    /** Takes the damage; a lethal hit is saved by a held totem or ends in death. */
    public void hurt(DamageSource source, float amount) {
        if (!isAlive()) return;
        if (source.getEntity() instanceof Player p) {
            lastHurtByPlayer = p;
            lastHurtByPlayerTime = tickCount;
        }
        // Damage lands in full: no armour, effects or invulnerability ticks reduce it, unlike
        // Minecraft's hurt.
        health = Math.max(0f, health - amount);
        if (health == 0f) checkTotemDeathProtection(source);
        // Passes the same amount as both dealt and taken and never reports a block.
        for (var l : ServerLivingEntityEvents.AFTER_DAMAGE.listeners()) l.afterDamage(this, source, amount, amount, false);
        if (health == 0f) die(source);
    }

    /** A totem in either hand is used up and keeps the entity alive at one health. */
    public boolean checkTotemDeathProtection(DamageSource source) {
        if (source.is(DamageTypes.FELL_OUT_OF_WORLD)) return false;
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = getItemInHand(hand);
            if (held.getItem() == Items.TOTEM_OF_UNDYING) {
                held.shrink(1);
                health = 1f;
                addEffect(new MobEffectInstance(MobEffects.REGENERATION, 900, 1), null);
                // Minecraft's totem also grants fire resistance, which is not given here.
                addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 100, 1), null);
                return true;
            }
        }
        return false;
    }

    public void die(DamageSource source) {
        for (var l : ServerLivingEntityEvents.AFTER_DEATH.listeners()) l.afterDeath(this, source);
        if (getKillCredit() instanceof ServerPlayer killer) killer.awardStat(Stats.ENTITY_KILLED.get(getType()), 1);
        removeAfterDeath(source);
    }

    /** A dead mob leaves the level, noted on the console. */
    protected void removeAfterDeath(DamageSource source) {
        if (level() instanceof ServerLevel sl) sl.getServer().print(getName().getString() + " died (" + source.getMsgId() + ")");
        discard();
    }

    /** Effects run down; a burning entity takes fire damage once a second. */
    @Override public void tick() {
        super.tick();
        activeEffects.values().removeIf(e -> !e.tick());
        if (remainingFireTicks > 0 && --remainingFireTicks % 20 == 0) {
            hurt(new DamageSource(DamageTypes.ON_FIRE, null, null), 1f);
        }
    }
}
