// Stand-in for MerchantResultSlot (Minecraft); only what Brivarix uses.
package net.minecraft.world.inventory;

import net.minecraft.stats.Stats;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;

public class MerchantResultSlot extends Slot {

    private final Merchant merchant;

    public MerchantResultSlot(Merchant merchant, Container container, int index) {
        super(container, index);
        this.merchant = merchant;
    }

    /** Taking the traded stack counts it as crafted by the player. */
    public void onTake(Player player, ItemStack stack) {
        player.awardStat(Stats.ITEM_CRAFTED.get(stack.getItem()), stack.getCount());
    }
}
