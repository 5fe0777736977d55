/*
 * Hooks the end of AbstractHorse.tameWithName so that a successful taming by a server-side player
 * is handed to FabricQuestBridge.onTame along with the tamed animal.
 */
package net.brivarix.fabric.mixin;

import net.brivarix.fabric.listeners.FabricQuestBridge;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractHorse.class)
public abstract class AbstractHorseMixin {

    // Only reports the taming when tameWithName returned true.
    @Inject(method = "tameWithName", at = @At("RETURN"))
    private void brivarix$onHorseTame(Player player, CallbackInfoReturnable<Boolean> cir) {
        if (!cir.getReturnValueZ()) return;
        FabricQuestBridge bridge = FabricQuestBridge.instance();
        // instance() may return null, and in that case the taming is dropped without a report.
        if (bridge == null) return;
        if (player instanceof ServerPlayer owner) {
            // The double cast turns the mixin's this into the horse entity it is applied to.
            bridge.onTame((Entity) (Object) this, owner);
        }
    }
}
