// Stand-in for BuiltInRegistries (Minecraft); only what Brivarix uses.
package net.minecraft.core.registries;

import java.util.List;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CarvedPumpkinBlock;
import net.minecraft.world.level.levelgen.structure.Structure;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    /** A new block id ending in "_bed" is a bed; "carved_pumpkin" builds golems. */
    public static final Registry<Block> BLOCK =
            registry("block", id -> id.getPath().endsWith("_bed") ? new BedBlock()
                    : id.getPath().equals("carved_pumpkin") ? new CarvedPumpkinBlock() : new Block());
    /** Items not listed in Items are taken to be the block item of the block with the same id. */
    public static final Registry<Item> ITEM = registry("item", id -> new BlockItem(BLOCK.getOrRegister(id)));
    /** Entity types not listed in EntityType are plain mobs. */
    public static final Registry<EntityType<?>> ENTITY_TYPE = registry("entity_type", id -> new EntityType<>(Mob::new));
    public static final Registry<Identifier> CUSTOM_STAT = registry("custom_stat", id -> id);
    public static final Registry<MobEffect> MOB_EFFECT = registry("mob_effect", id -> new MobEffect());
    public static final Registry<Structure> STRUCTURE = registry("worldgen/structure", id -> new Structure());
    public static final Registry<Biome> BIOME = registry("worldgen/biome", id -> new Biome());

    public static final List<Registry<?>> ALL =
            List.of(BLOCK, ITEM, ENTITY_TYPE, CUSTOM_STAT, MOB_EFFECT, STRUCTURE, BIOME);

    private static <T> Registry<T> registry(String name, Function<Identifier, T> factory) {
        return new Registry<>(Registries.key(name), factory);
    }
}
