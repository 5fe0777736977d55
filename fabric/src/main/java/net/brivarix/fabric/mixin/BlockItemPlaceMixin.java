/*
 * Watches the return of BlockItem.place and reports a successful placement by a server player to
 * FabricQuestBridge.onBlockPlace, giving it the level and the clicked position from the placement
 * context.
 */
package net.brivarix.fabric.mixin;

import net.brivarix.fabric.listeners.FabricQuestBridge;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockItem.class)
public abstract class BlockItemPlaceMixin {

    // Only placements whose result consumes the action are reported.
    @Inject(method = "place", at = @At("RETURN"))
    private void brivarix$onPlace(BlockPlaceContext context, CallbackInfoReturnable<InteractionResult> cir) {
        InteractionResult result = cir.getReturnValue();
        // A null result is handled like a failed placement, so it never reaches the bridge.
        if (result == null || !result.consumesAction()) return;
        FabricQuestBridge bridge = FabricQuestBridge.instance();
        if (bridge == null) return;
        // getPlayer can yield no player or one that is not a ServerPlayer, and either case ends
        // here without a report.
        if (context.getPlayer() instanceof ServerPlayer p) {
            bridge.onBlockPlace(p, context.getLevel(), context.getClickedPos());
        }
    }
}
