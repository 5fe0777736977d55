// Stand-in for SmithingMenu (Minecraft); only what Brivarix uses.
package net.minecraft.world.inventory;

import net.minecraft.stats.Stats;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class SmithingMenu {

    private final SimpleContainer slots = new SimpleContainer(4);

    public Slot getSlot(int index) { return new Slot(slots, index); }

    /** The result is the base item, once template and addition are in. */
    public void createResult() {
        boolean ready = !slots.getItem(0).isEmpty() && !slots.getItem(1).isEmpty() && !slots.getItem(2).isEmpty();
        slots.setItem(3, ready ? slots.getItem(1).copy() : ItemStack.EMPTY);
    }

    /** Taking the result uses up one of each input. */
    public void onTake(Player player, ItemStack stack) {
        player.awardStat(Stats.ITEM_CRAFTED.get(stack.getItem()), stack.getCount());
        for (int i = 0; i < 3; i++) slots.getItem(i).shrink(1);
    }
}
