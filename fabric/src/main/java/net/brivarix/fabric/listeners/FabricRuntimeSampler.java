/*
 * Captures one player's current state as a RuntimeSnapshot: position and facing, dimension, biome,
 * experience, health, food, armor, game mode and movement flags, world clock and weather, active
 * effects, equipped items with enchantments, and respawn point. sample reads everything from live
 * player and level objects; its caller in this code runs it from the end-of-tick handler. Registry
 * entries with no key are either skipped or left as null rather than raising errors. Missing
 * respawn data leaves the spawn fields null.
 */
package net.brivarix.fabric.listeners;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.brivarix.common.api.RuntimeSnapshot;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.storage.LevelData;

final class FabricRuntimeSampler {

    private FabricRuntimeSampler() {}

    static RuntimeSnapshot sample(ServerPlayer player) {
        // Whole seconds since the epoch, not milliseconds.
        long now = Instant.now().getEpochSecond();

        ServerLevel level = player.level();
        double x = player.getX();
        double y = player.getY();
        double z = player.getZ();
        float yaw = player.getYRot();
        float pitch = player.getXRot();
        ResourceKey<Level> dimKey = level.dimension();
        String dimension = dimKey.identifier().toString();
        String biome = biomeId(level, player.blockPosition());

        int xpLevel = player.experienceLevel;
        int xpTotal = player.totalExperience;
        float xpProgress = player.experienceProgress;
        float health = player.getHealth();
        float maxHealth = player.getMaxHealth();
        int food = player.getFoodData().getFoodLevel();
        float saturation = player.getFoodData().getSaturationLevel();
        int armor = player.getArmorValue();

        // The enum name is lower-cased, so SURVIVAL is sent as "survival".
        String gameMode = player.gameMode.getGameModeForPlayer().name().toLowerCase();
        // Counts as op when the player's permissions include the moderators command level, not by
        // looking at an operator list.
        boolean isOp = player.permissions()
                .hasPermission(new Permission.HasCommandLevel(PermissionLevel.MODERATORS));
        boolean isFlying = player.getAbilities().flying;
        boolean isSneaking = player.isShiftKeyDown();
        boolean isSprinting = player.isSprinting();
        boolean isSleeping = player.isSleeping();
        boolean isInWater = player.isInWater();
        boolean isOnFire = player.isOnFire();
        long ticksLived = player.tickCount;

        // Wraps the clock into one day; for example 30000 becomes 6000. Non-negative inputs give 0
        // to 23999.
        long worldTimeOfDay = level.getOverworldClockTime() % 24000L;
        long worldFullTime = level.getGameTime();
        // Thunder is tested first, so a level that is both raining and thundering reports
        // "thunder".
        String weather = level.isThundering() ? "thunder"
                : level.isRaining() ? "rain" : "clear";

        List<RuntimeSnapshot.ActiveEffect> effects = collectEffects(player.getActiveEffects());
        List<RuntimeSnapshot.EquippedItem> equipment = collectEquipment(player);

        // Sent as -1 because nothing in this sampler reads recipe data.
        int recipesUnlocked = -1;

        // Spawn point: extract from the player's RespawnConfig when present.
        String spawnDimension = null;
        // Boxed so an absent spawn stays null rather than becoming 0. Each nested null check
        // leaves its own fields null, and position and dimension are filled independently of each
        // other.
        Integer spawnX = null, spawnY = null, spawnZ = null;
        ServerPlayer.RespawnConfig respawn = player.getRespawnConfig();
        if (respawn != null) {
            LevelData.RespawnData data = respawn.respawnData();
            if (data != null) {
                BlockPos pos = data.pos();
                if (pos != null) {
                    spawnX = pos.getX();
                    spawnY = pos.getY();
                    spawnZ = pos.getZ();
                }
                ResourceKey<Level> dim = data.dimension();
                if (dim != null) {
                    spawnDimension = dim.identifier().toString();
                }
            }
        }

        // The arguments are positional and must follow RuntimeSnapshot's parameter order. Swapping
        // neighbours of the same type, such as x, y and z or the boolean flags, would still
        // compile.
        return new RuntimeSnapshot(
                player.getUUID(), now,
                dimension, biome, x, y, z, yaw, pitch,
                xpLevel, xpTotal, xpProgress,
                health, maxHealth,
                food, saturation, armor,
                gameMode, isOp, isFlying, isSneaking, isSprinting,
                isSleeping, isInWater, isOnFire,
                ticksLived,
                worldTimeOfDay, worldFullTime, weather,
                effects, equipment,
                recipesUnlocked,
                spawnDimension, spawnX, spawnY, spawnZ);
    }

    /**
     * Returns null for a biome holder that has no registry key.
     */
    private static String biomeId(ServerLevel level, BlockPos pos) {
        Holder<Biome> holder = level.getBiome(pos);
        return holder.unwrapKey().map(rk -> rk.identifier().toString()).orElse(null);
    }

    private static List<RuntimeSnapshot.ActiveEffect> collectEffects(Collection<MobEffectInstance> active) {
        // A null or empty collection yields an empty immutable list.
        if (active == null || active.isEmpty()) return List.of();
        List<RuntimeSnapshot.ActiveEffect> out = new ArrayList<>(active.size());
        for (MobEffectInstance e : active) {
            String id = effectId(e.getEffect());
            // Effects without a registry key are left out, so the list can be shorter than the
            // active set.
            if (id == null) continue;
            out.add(new RuntimeSnapshot.ActiveEffect(
                    id, e.getAmplifier(), e.getDuration(),
                    e.isAmbient(), e.isVisible()));
        }
        return out;
    }

    private static String effectId(Holder<MobEffect> holder) {
        return holder.unwrapKey().map(rk -> rk.identifier().toString()).orElse(null);
    }

    private static List<RuntimeSnapshot.EquippedItem> collectEquipment(ServerPlayer player) {
        // Capacity matches the six slots read below, in a fixed order: main hand, off hand, head,
        // chest, legs, feet.
        List<RuntimeSnapshot.EquippedItem> out = new ArrayList<>(6);
        addItem(out, "mainhand", player.getMainHandItem());
        addItem(out, "offhand", player.getOffhandItem());
        addItem(out, "head", player.getItemBySlot(EquipmentSlot.HEAD));
        addItem(out, "chest", player.getItemBySlot(EquipmentSlot.CHEST));
        addItem(out, "legs", player.getItemBySlot(EquipmentSlot.LEGS));
        addItem(out, "feet", player.getItemBySlot(EquipmentSlot.FEET));
        return out;
    }

    private static void addItem(List<RuntimeSnapshot.EquippedItem> out, String slot, ItemStack stack) {
        // Empty slots are omitted rather than sent with a count of zero.
        if (stack == null || stack.isEmpty()) return;
        Identifier itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (itemId == null) return;
        out.add(new RuntimeSnapshot.EquippedItem(
                slot, itemId.toString(), stack.getCount(), collectEnchantments(stack)));
    }

    private static List<RuntimeSnapshot.Enchantment> collectEnchantments(ItemStack stack) {
        // Reads only the applied-enchantments component; stored enchantments on an enchanted book
        // live in a different component and are not read here.
        ItemEnchantments enchants = stack.get(DataComponents.ENCHANTMENTS);
        if (enchants == null || enchants.isEmpty()) return List.of();
        List<RuntimeSnapshot.Enchantment> out = new ArrayList<>();
        for (var entry : enchants.entrySet()) {
            Holder<Enchantment> holder = entry.getKey();
            // The map value is the enchantment level; for example, Sharpness V gives an entry with
            // level 5.
            int level = entry.getIntValue();
            String id = holder.unwrapKey().map(rk -> rk.identifier().toString()).orElse(null);
            if (id == null) continue;
            out.add(new RuntimeSnapshot.Enchantment(id, level));
        }
        return out;
    }
}
