package net.brivarix.fabric.mixin;

import net.brivarix.fabric.listeners.FabricQuestBridge;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CarvedPumpkinBlock;
import net.minecraft.world.level.block.state.pattern.BlockPattern;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin into the carved pumpkin; spawnGolemInWorld is static, so the hook is static too.
 */
@Mixin(CarvedPumpkinBlock.class)
public abstract class GolemBuildMixin {

    // By the end of spawnGolemInWorld the built golem is in the level; the bridge credits the nearest
    // player.
    @Inject(method = "spawnGolemInWorld", at = @At("TAIL"))
    private static void brivarix$onGolemBuilt(Level level, BlockPattern.BlockPatternMatch match, Entity golem,
            BlockPos pos, CallbackInfo ci) {
        // With no bridge instance the build goes unreported; returning early leaves the golem
        // spawn itself untouched.
        FabricQuestBridge bridge = FabricQuestBridge.instance();
        if (bridge == null) return;
        // The bridge takes a ServerLevel, so a build in any other kind of level is not reported.
        if (level instanceof ServerLevel serverLevel) {
            bridge.onGolemBuilt(serverLevel, golem);
        }
    }
}
