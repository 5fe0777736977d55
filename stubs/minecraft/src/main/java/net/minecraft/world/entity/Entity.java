// Stand-in for Entity (Minecraft); only what Brivarix uses.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public class Entity {

    private final EntityType<?> type;
    private final UUID uuid;
    private Level level;
    private double x, y, z;
    private Component customName;
    private Entity vehicle;
    private boolean removed;
    protected int remainingFireTicks;
    public int tickCount;

    public Entity(EntityType<?> type, Level level) { this(type, level, UUID.randomUUID()); }

    protected Entity(EntityType<?> type, Level level, UUID uuid) {
        this.type = type;
        this.level = level;
        this.uuid = uuid;
    }

    public UUID getUUID() { return uuid; }

    public EntityType<?> getType() { return type; }

    public Level level() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The stand-in's entities all face south, level. */
    public float getYRot() { return 0f; }

    public float getXRot() { return 0f; }

    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }

    /**
     * Without a custom name this gives the registry path, such as sheep, as a literal, where
     * Minecraft gives the type's translatable description.
     */
    public Component getName() {
        return customName != null ? customName
                : Component.literal(BuiltInRegistries.ENTITY_TYPE.getKey(type).getPath());
    }

    public Component getCustomName() { return customName; }

    public void setCustomName(Component name) { this.customName = name; }

    public Entity getVehicle() { return vehicle; }

    /**
     * Always succeeds and only stores the vehicle; Minecraft's startRiding can refuse and also
     * makes this entity a passenger of the vehicle.
     */
    public boolean startRiding(Entity vehicle) {
        this.vehicle = vehicle;
        return true;
    }

    /** The stand-in has no sneaking, sprinting or water. */
    public boolean isShiftKeyDown() { return false; }

    public boolean isSprinting() { return false; }

    public boolean isInWater() { return false; }

    public boolean isOnFire() { return remainingFireTicks > 0; }

    public void setRemainingFireTicks(int ticks) { this.remainingFireTicks = ticks; }

    public boolean isAlive() { return !removed; }

    /** Removes the entity from its level. */
    public void discard() {
        removed = true;
        level.removeEntity(this);
    }

    public void tick() { tickCount++; }
}
