// Stand-in for Items (Minecraft); only what Brivarix uses.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Items {
    private Items() {}

    public static final Item AIR = item("air");
    public static final Item NAME_TAG = item("name_tag");
    public static final Item IRON_SWORD = item("iron_sword");
    public static final Item DIAMOND_SWORD = item("diamond_sword");
    public static final Item NETHERITE_SWORD = item("netherite_sword");
    public static final Item BUCKET = item("bucket");
    public static final Item SHEARS = item("shears");
    public static final Item TRIDENT = item("trident");
    public static final Item WRITABLE_BOOK = item("writable_book");
    public static final Item IRON_PICKAXE = item("iron_pickaxe");
    public static final Item DIAMOND_PICKAXE = item("diamond_pickaxe");
    public static final Item NETHER_STAR = item("nether_star");
    public static final Item COMPASS = item("compass");
    public static final Item CLOCK = item("clock");
    public static final Item DIAMOND = item("diamond");
    public static final Item COAL = item("coal");
    public static final Item COD = item("cod");
    public static final Item BONE = item("bone");
    public static final Item POTION = item("potion");
    public static final Item BLAZE_POWDER = item("blaze_powder");
    public static final Item TOTEM_OF_UNDYING = item("totem_of_undying");
    // Block items: the block with the same id.
    public static final Item TNT = BuiltInRegistries.ITEM.getOrRegister(Identifier.withDefaultNamespace("tnt"));
    public static final Item CHEST = BuiltInRegistries.ITEM.getOrRegister(Identifier.withDefaultNamespace("chest"));
    public static final Item OAK_SAPLING =
            BuiltInRegistries.ITEM.getOrRegister(Identifier.withDefaultNamespace("oak_sapling"));

    /**
     * Each item made here is a bare Item with no components, unlike the game's items, which carry
     * properties such as stack size or durability.
     */
    private static Item item(String name) {
        return BuiltInRegistries.ITEM.register(Identifier.withDefaultNamespace(name), new Item());
    }
}
