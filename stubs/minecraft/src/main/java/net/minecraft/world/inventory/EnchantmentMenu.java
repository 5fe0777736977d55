// Stand-in for EnchantmentMenu (Minecraft); only what Brivarix uses.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;

public class EnchantmentMenu {

    /** Slot 0 the item, slot 1 the lapis. */
    private final Container enchantSlots = new SimpleContainer(2);

    /** Offer {@code id} (0-2) costs id + 1 levels; false when there is no item or too few levels. */
    public boolean clickMenuButton(Player player, int id) {
        int cost = id + 1;
        if (enchantSlots.getItem(0).isEmpty() || player.experienceLevel < cost) return false;
        // Minecraft also takes id + 1 lapis.
        player.experienceLevel -= cost;
        return true;
    }
}
