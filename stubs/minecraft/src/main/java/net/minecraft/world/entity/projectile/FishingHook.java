// Stand-in for FishingHook (Minecraft); only what Brivarix uses.
package net.minecraft.world.entity.projectile;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class FishingHook extends Entity {

    private final Player owner;
    private final List<ItemStack> bite;

    /** The stand-in has no loot tables, so the hook is given what bites. */
    public FishingHook(Player owner, List<ItemStack> bite) {
        super(BuiltInRegistries.ENTITY_TYPE.getOrRegister(Identifier.withDefaultNamespace("fishing_bobber")), owner.level());
        this.owner = owner;
        this.bite = bite;
    }

    public Player getPlayerOwner() { return owner; }

    /** Reels in: each caught stack goes to the owner and the hook is gone; returns the rod's wear. */
    public int retrieve(ItemStack rod) {
        List<ItemStack> list = List.copyOf(bite);
        for (ItemStack stack : list) owner.getInventory().add(stack);
        discard();
        return list.isEmpty() ? 0 : 1;
    }
}
