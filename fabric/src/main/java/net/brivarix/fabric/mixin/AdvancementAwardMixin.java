package net.brivarix.fabric.mixin;

import net.brivarix.fabric.listeners.FabricQuestBridge;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin into PlayerAdvancements that reports an advancement once, when an award completes it.
 */
@Mixin(PlayerAdvancements.class)
public abstract class AdvancementAwardMixin {

    // The player these advancements belong to, who is reported.
    @Shadow private ServerPlayer player;

    // Whether the advancement was already done before this award; a criterion granted after that is
    // not a new grant.
    @Unique private boolean brivarix$wasDone;

    @Inject(method = "award", at = @At("HEAD"))
    private void brivarix$captureDone(AdvancementHolder holder, String criterion, CallbackInfoReturnable<Boolean> cir) {
        // Read before award runs, because afterwards progress already holds the new criterion and
        // cannot tell a fresh completion from an earlier one.
        brivarix$wasDone = ((PlayerAdvancements) (Object) this).getOrStartProgress(holder).isDone();
    }

    // Only reported when award returned true and left the advancement done.
    @Inject(method = "award", at = @At("RETURN"))
    private void brivarix$onAdvancement(AdvancementHolder holder, String criterion, CallbackInfoReturnable<Boolean> cir) {
        // False means nothing was granted; an advancement done beforehand was completed earlier
        // and is not reported again.
        if (!cir.getReturnValueZ() || brivarix$wasDone) return;
        FabricQuestBridge bridge = FabricQuestBridge.instance();
        if (bridge == null) return;
        // True can also mean one criterion of several was granted, leaving the advancement
        // unfinished.
        if (((PlayerAdvancements) (Object) this).getOrStartProgress(holder).isDone()) {
            bridge.onAdvancement(player, holder.id());
        }
    }
}
