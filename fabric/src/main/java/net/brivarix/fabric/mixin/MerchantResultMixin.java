/*
 * Hooks the head of MerchantResultSlot.onTake so that a server player taking a trade result is
 * reported to FabricQuestBridge.onTrade with the taken stack and the slot's merchant.
 */
package net.brivarix.fabric.mixin;

import net.brivarix.fabric.listeners.FabricQuestBridge;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantResultSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MerchantResultSlot.class)
public abstract class MerchantResultMixin {

    // Reports the trade with the taken stack and the shadowed merchant.
    @Shadow @Final private Merchant merchant;

    /**
     * At HEAD the bridge is called before onTake's own processing of the trade runs.
     */
    @Inject(method = "onTake", at = @At("HEAD"))
    private void brivarix$onTrade(Player player, ItemStack stack, CallbackInfo ci) {
        FabricQuestBridge bridge = FabricQuestBridge.instance();
        if (bridge == null) return;
        // Players that are not ServerPlayer instances are skipped.
        if (player instanceof ServerPlayer p) {
            bridge.onTrade(p, stack, merchant);
        }
    }
}
