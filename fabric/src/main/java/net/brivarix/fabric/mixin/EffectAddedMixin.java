/*
 * Hooks the head of LivingEntity.onEffectAdded and, for server players, turns the added effect
 * into its registry identifier before calling FabricQuestBridge.onEffectGained.
 */
package net.brivarix.fabric.mixin;

import net.brivarix.fabric.listeners.FabricQuestBridge;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class EffectAddedMixin {

    // onEffectAdded fires for every living entity; only server players
    // are passed on to the bridge.
    @Inject(method = "onEffectAdded", at = @At("HEAD"))
    private void brivarix$onEffectAdded(MobEffectInstance instance, Entity source, CallbackInfo ci) {
        FabricQuestBridge bridge = FabricQuestBridge.instance();
        // A null effect instance is skipped before its effect is dereferenced.
        if (bridge == null || instance == null) return;
        // At HEAD this runs before the game's own effect-added handling; entities that are not
        // ServerPlayer are ignored.
        if ((Object) this instanceof ServerPlayer p) {
            // getEffect returns a holder; value() unwraps the MobEffect so
            // BuiltInRegistries.MOB_EFFECT can look up its key.
            Identifier id = BuiltInRegistries.MOB_EFFECT.getKey(instance.getEffect().value());
            bridge.onEffectGained(p, id);
        }
    }
}
