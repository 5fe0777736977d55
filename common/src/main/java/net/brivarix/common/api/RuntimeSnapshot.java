package net.brivarix.common.api;

import java.util.List;
import java.util.UUID;

/**
 * Point-in-time state of one online player, shipped with the stats batch. {@code timestamp}
 * is in epoch seconds; the spawn fields are null when the player has no respawn point.
 */
public record RuntimeSnapshot(
        UUID playerUuid, long timestamp,
        String dimension, String biome,
        double x, double y, double z, float yaw, float pitch,
        int xpLevel, int xpTotal, float xpProgress,
        float health, float maxHealth, int foodLevel, float saturation,
        int armorValue,
        String gameMode, boolean isOp, boolean isFlying, boolean isSneaking,
        boolean isSprinting, boolean isSleeping, boolean isInWater, boolean isOnFire,
        long ticksLived, long worldTimeOfDay, long worldFullTime,
        String weather,
        List<ActiveEffect> effects,
        List<EquippedItem> equipment,
        int recipesUnlocked,
        String spawnDimension, Integer spawnX, Integer spawnY, Integer spawnZ) {

    /** A status effect on the player; serialised with these component names. */
    public record ActiveEffect(String id, int amplifier, int duration, boolean ambient, boolean visible) {}

    /** A non-empty equipment slot; {@code slot} is mainhand, offhand, head, chest, legs or feet. */
    public record EquippedItem(String slot, String item, int count, List<Enchantment> enchantments) {}

    /**
     * An enchantment on an equipped item, with its level.
     */
    public record Enchantment(String id, int level) {}
}
