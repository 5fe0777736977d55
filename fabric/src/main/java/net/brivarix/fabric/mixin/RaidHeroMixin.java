package net.brivarix.fabric.mixin;

import net.brivarix.fabric.listeners.FabricQuestBridge;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.raid.Raid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin into Raid; the hero-of-the-village award is the only signal used for a raid win.
 */
@Mixin(Raid.class)
public abstract class RaidHeroMixin {

    // A player made hero of the village is reported as a raid win.
    @Inject(method = "addHeroOfTheVillage", at = @At("HEAD"))
    private void brivarix$onRaidHero(Entity entity, CallbackInfo ci) {
        FabricQuestBridge bridge = FabricQuestBridge.instance();
        if (bridge == null) return;
        // Entities that are not server players can still be heroes but are not reported.
        if (entity instanceof ServerPlayer p) {
            bridge.onRaidWin(p);
        }
    }
}
