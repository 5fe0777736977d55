// Stand-in for Player (Minecraft); only what Brivarix uses.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.stats.Stat;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {

    private final String name;
    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;

    protected Player(Level level, UUID uuid, String name) {
        super(EntityType.PLAYER, level, uuid);
        this.name = name;
    }

    @Override public Component getName() { return Component.literal(name); }

    public Inventory getInventory() { return inventory; }

    public Abilities getAbilities() { return abilities; }

    public FoodData getFoodData() { return foodData; }

    @Override public ItemStack getItemBySlot(EquipmentSlot slot) {
        return inventory.getItem(slot == EquipmentSlot.MAINHAND ? inventory.selected : slot.inventorySlot());
    }

    /**
     * Abstract here; Minecraft's Player has an empty body that ServerPlayer overrides.
     */
    public abstract void awardStat(Stat<?> stat, int amount);
}
