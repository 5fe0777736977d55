package net.brivarix.fabric.mixin;

import net.brivarix.fabric.listeners.FabricQuestBridge;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin into Entity that reports server players mounting a vehicle.
 */
@Mixin(Entity.class)
public abstract class EntityMountMixin {

    // startRiding is overloaded; players mount through the one-argument form. Only reported when it
    // returned true.
    @Inject(method = "startRiding(Lnet/minecraft/world/entity/Entity;)Z", at = @At("RETURN"))
    private void brivarix$onMount(Entity vehicle, CallbackInfoReturnable<Boolean> cir) {
        // A mount that was refused reports nothing.
        if (!cir.getReturnValueZ()) return;
        FabricQuestBridge bridge = FabricQuestBridge.instance();
        // Without a bridge the mount still happens; it is only not reported.
        if (bridge == null) return;
        // Mobs riding mobs are not reported.
        if ((Object) this instanceof ServerPlayer rider) {
            bridge.onMount(rider, vehicle);
        }
    }
}
