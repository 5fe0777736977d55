/*
 * Tracks the result of SmithingMenu and reports a smithing by a server player to
 * FabricQuestBridge.onSmith. The tail of createResult stores a copy of a non-empty stack from slot
 * 3, and onTake passes the taken stack or, when that is null or empty, the stored copy, then
 * clears the store.
 */
package net.brivarix.fabric.mixin;

import net.brivarix.fabric.listeners.FabricQuestBridge;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.SmithingMenu;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SmithingMenu.class)
public abstract class SmithingResultMixin {

    // Copy of the slot 3 item captured at createResult time, used when
    // onTake fires with an empty stack.
    @Unique private ItemStack brivarix$lastResult = ItemStack.EMPTY;

    @Inject(method = "createResult", at = @At("TAIL"))
    private void brivarix$captureResult(CallbackInfo ci) {
        SmithingMenu self = (SmithingMenu) (Object) this;
        ItemStack r = self.getSlot(3).getItem();
        // A null or empty result leaves the previous copy in place rather than clearing it.
        if (r != null && !r.isEmpty()) {
            brivarix$lastResult = r.copy();
        }
    }

    @Inject(method = "onTake", at = @At("HEAD"))
    private void brivarix$onSmith(Player player, ItemStack stack, CallbackInfo ci) {
        FabricQuestBridge bridge = FabricQuestBridge.instance();
        if (bridge == null) return;
        if (player instanceof ServerPlayer p) {
            ItemStack result = (stack != null && !stack.isEmpty()) ? stack : brivarix$lastResult;
            bridge.onSmith(p, result);
            // Resetting after each report means a later empty onTake with no new createResult
            // passes ItemStack.EMPTY to the bridge.
            brivarix$lastResult = ItemStack.EMPTY;
        }
    }
}
