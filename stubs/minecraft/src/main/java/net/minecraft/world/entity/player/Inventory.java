// Stand-in for Inventory (Minecraft); only what Brivarix uses.
package net.minecraft.world.entity.player;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public class Inventory extends SimpleContainer {

    public static final int MAIN_SIZE = 36;

    /** The hotbar slot held in the main hand. */
    public int selected;

    public Inventory() { super(41); }

    /** Puts the stack in the first empty main slot; false when they are all taken. */
    public boolean add(ItemStack stack) {
        for (int i = 0; i < MAIN_SIZE; i++) {
            if (getItem(i).isEmpty()) {
                setItem(i, stack);
                return true;
            }
        }
        return false;
    }
}
