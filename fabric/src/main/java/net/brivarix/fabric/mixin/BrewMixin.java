/*
 * Injects at the tail of the static BrewingStandBlockEntity.doBrew and forwards the level, the
 * stand's position and its item list to FabricQuestBridge.onBrew.
 */
package net.brivarix.fabric.mixin;

import java.util.List;

import net.brivarix.fabric.listeners.FabricQuestBridge;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * doBrew is static, so the handler is static too and has no stand instance; the stand is known
 * only by its level and position.
 */
@Mixin(BrewingStandBlockEntity.class)
public abstract class BrewMixin {

    // Passes the stand's items to the bridge after brewing has finished.
    @Inject(method = "doBrew", at = @At("TAIL"))
    private static void brivarix$onBrew(Level level, BlockPos pos, NonNullList<ItemStack> items, CallbackInfo ci) {
        FabricQuestBridge bridge = FabricQuestBridge.instance();
        if (bridge != null) {
            // The raw List cast passes the same NonNullList object, so the bridge sees the stand's
            // slots as they are after brewing.
            bridge.onBrew(level, pos, (List) items);
        }
    }
}
