/*
 * Watches the return of LivingEntity.checkTotemDeathProtection and reports to
 * FabricQuestBridge.onTotem when the check returned true for a server player.
 */
package net.brivarix.fabric.mixin;

import net.brivarix.fabric.listeners.FabricQuestBridge;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class TotemMixin {

    // Only reported when checkTotemDeathProtection returned true.
    @Inject(method = "checkTotemDeathProtection", at = @At("RETURN"))
    private void brivarix$onTotem(DamageSource source, CallbackInfoReturnable<Boolean> cir) {
        FabricQuestBridge bridge = FabricQuestBridge.instance();
        if (bridge == null) return;
        // Boolean.TRUE.equals treats a null return as false; the damage source is not forwarded.
        if (!Boolean.TRUE.equals(cir.getReturnValue())) return;
        // The mixin applies to every living entity, so other entities pass through without a
        // report.
        if ((Object) this instanceof ServerPlayer p) {
            bridge.onTotem(p);
        }
    }
}
