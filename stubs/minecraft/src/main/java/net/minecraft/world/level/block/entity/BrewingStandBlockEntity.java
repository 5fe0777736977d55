// Stand-in for BrewingStandBlockEntity (Minecraft); only what Brivarix uses.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class BrewingStandBlockEntity extends BlockEntity {

    /** Slots 0-2 hold the bottles; one of the ingredient in slot 3 is used up per brew. */
    public static void doBrew(Level level, BlockPos pos, NonNullList<ItemStack> items) {
        // Unlike Minecraft, the bottles are never brewed here.
        items.get(3).shrink(1);
    }
}
