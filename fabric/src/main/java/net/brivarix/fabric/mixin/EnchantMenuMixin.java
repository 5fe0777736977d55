/*
 * Observes the return of EnchantmentMenu.clickMenuButton and, when the click succeeded for a
 * server player, reports the stack in the enchanting slot to FabricQuestBridge.onEnchant.
 */
package net.brivarix.fabric.mixin;

import net.brivarix.fabric.listeners.FabricQuestBridge;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.EnchantmentMenu;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EnchantmentMenu.class)
public abstract class EnchantMenuMixin {

    // The item being enchanted is read from slot 0 of the shadowed
    // enchantSlots container.
    @Shadow @Final private Container enchantSlots;

    @Inject(method = "clickMenuButton", at = @At("RETURN"))
    private void brivarix$onEnchant(Player player, int id, CallbackInfoReturnable<Boolean> cir) {
        // Boolean.TRUE.equals also treats a null return value as failure; the button index id is
        // not used.
        if (!Boolean.TRUE.equals(cir.getReturnValue())) return;
        FabricQuestBridge bridge = FabricQuestBridge.instance();
        if (bridge == null) return;
        if (player instanceof ServerPlayer p) {
            // Running at RETURN means slot 0 is read after the button handler has finished, so the
            // stack passed is whatever is left in that slot then.
            bridge.onEnchant(p, enchantSlots.getItem(0));
        }
    }
}
