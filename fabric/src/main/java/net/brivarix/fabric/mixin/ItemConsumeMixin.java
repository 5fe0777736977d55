/*
 * Hooks the head of ItemStack.finishUsingItem and reports the stack being consumed by a server
 * player to FabricQuestBridge.onConsume.
 */
package net.brivarix.fabric.mixin;

import net.brivarix.fabric.listeners.FabricQuestBridge;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemStack.class)
public abstract class ItemConsumeMixin {

    /**
     * HEAD placement means the bridge receives the stack before finishUsingItem's own logic runs
     * on it; entities that are not server players are ignored.
     */
    @Inject(method = "finishUsingItem", at = @At("HEAD"))
    private void brivarix$onConsume(Level level, LivingEntity entity, CallbackInfoReturnable<ItemStack> cir) {
        FabricQuestBridge bridge = FabricQuestBridge.instance();
        if (bridge == null) return;
        if (entity instanceof ServerPlayer p) {
            bridge.onConsume(p, (ItemStack) (Object) this);
        }
    }
}
