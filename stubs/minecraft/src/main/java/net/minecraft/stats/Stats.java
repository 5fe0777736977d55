// Stand-in for Stats (Minecraft); only what Brivarix uses.
package net.minecraft.stats;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class Stats {
    private Stats() {}

    public static final StatType<Block> BLOCK_MINED = new StatType<>(BuiltInRegistries.BLOCK);
    public static final StatType<Item> ITEM_CRAFTED = new StatType<>(BuiltInRegistries.ITEM);
    public static final StatType<Item> ITEM_USED = new StatType<>(BuiltInRegistries.ITEM);
    public static final StatType<Item> ITEM_BROKEN = new StatType<>(BuiltInRegistries.ITEM);
    public static final StatType<Item> ITEM_PICKED_UP = new StatType<>(BuiltInRegistries.ITEM);
    public static final StatType<Item> ITEM_DROPPED = new StatType<>(BuiltInRegistries.ITEM);
    public static final StatType<EntityType<?>> ENTITY_KILLED = new StatType<>(BuiltInRegistries.ENTITY_TYPE);
    public static final StatType<EntityType<?>> ENTITY_KILLED_BY = new StatType<>(BuiltInRegistries.ENTITY_TYPE);
    /**
     * Only these nine stat types exist here and none is registered; in Minecraft each stat type is
     * registered under its own id.
     */
    public static final StatType<Identifier> CUSTOM = new StatType<>(BuiltInRegistries.CUSTOM_STAT);

    public static final Identifier WALK_ONE_CM = custom("walk_one_cm");
    public static final Identifier SPRINT_ONE_CM = custom("sprint_one_cm");
    public static final Identifier SWIM_ONE_CM = custom("swim_one_cm");
    public static final Identifier WALK_UNDER_WATER_ONE_CM = custom("walk_under_water_one_cm");
    public static final Identifier CLIMB_ONE_CM = custom("climb_one_cm");
    public static final Identifier FLY_ONE_CM = custom("fly_one_cm");
    public static final Identifier PLAY_TIME = custom("play_time");
    public static final Identifier DEATHS = custom("deaths");

    private static Identifier custom(String name) {
        return BuiltInRegistries.CUSTOM_STAT.getOrRegister(Identifier.withDefaultNamespace(name));
    }
}
