package net.brivarix.fabric.mixin;

import java.util.List;

import net.brivarix.fabric.listeners.FabricQuestBridge;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Mixin into FishingHook that reports each stack a server player reels in.
 */
@Mixin(FishingHook.class)
public abstract class FishingRetrieveMixin {

    // Sees the catch as retrieve stores it in its only List local, and hands the list on unchanged.
    @ModifyVariable(method = "retrieve", at = @At("STORE"))
    private List<ItemStack> brivarix$onFish(List<ItemStack> loot) {
        FabricQuestBridge bridge = FabricQuestBridge.instance();
        // The list is still returned, so the catch goes through even with no bridge.
        if (bridge == null) return loot;
        if (((FishingHook) (Object) this).getPlayerOwner() instanceof ServerPlayer p) {
            // One report per stack: a catch of two stacks reports twice, and an empty catch
            // reports nothing.
            for (ItemStack stack : loot) bridge.onFish(p, stack);
        }
        return loot;
    }
}
