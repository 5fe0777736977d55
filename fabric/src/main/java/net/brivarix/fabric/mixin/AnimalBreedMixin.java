/*
 * Hooks the tail of Animal.finalizeSpawnChildFromBreeding to report a finished breed to
 * FabricQuestBridge.onBreed, passing the breeding player and the animal the method ran on.
 */
package net.brivarix.fabric.mixin;

import net.brivarix.fabric.listeners.FabricQuestBridge;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.animal.Animal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Animal.class)
public abstract class AnimalBreedMixin {

    // The breed is credited to the player recorded as this animal's love cause.
    @Inject(method = "finalizeSpawnChildFromBreeding", at = @At("TAIL"))
    private void brivarix$onBreed(ServerLevel level, Animal partner, AgeableMob child, CallbackInfo ci) {
        FabricQuestBridge bridge = FabricQuestBridge.instance();
        if (bridge == null) return;
        Animal self = (Animal) (Object) this;
        // When the love cause is absent or is not a server player, nothing is reported. Only the
        // animal whose hook runs is passed on; the partner and child parameters are not used.
        if (self.getLoveCause() instanceof ServerPlayer breeder) {
            bridge.onBreed(breeder, self);
        }
    }
}
