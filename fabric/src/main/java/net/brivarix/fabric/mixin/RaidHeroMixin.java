package net.brivarix.fabric.mixin;

import net.brivarix.fabric.listeners.FabricQuestBridge;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.raid.Raid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Mixin into Raid; the raid-win trigger given to each hero of a won raid is the only signal used
 * for a raid win.
 */
@Mixin(Raid.class)
public abstract class RaidHeroMixin {

    // A hero of the village of a won raid is reported as a raid win; the player is handed on unchanged.
    @ModifyArg(method = "tick", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/advancements/criterion/PlayerTrigger;trigger(Lnet/minecraft/server/level/ServerPlayer;)V"))
    private ServerPlayer brivarix$onRaidHero(ServerPlayer p) {
        FabricQuestBridge bridge = FabricQuestBridge.instance();
        if (bridge != null) bridge.onRaidWin(p);
        return p;
    }
}
