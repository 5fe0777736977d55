// Stand-in for MobEffects (Minecraft); only what Brivarix uses.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class MobEffects {
    private MobEffects() {}

    public static final Holder<MobEffect> REGENERATION = register("regeneration");
    public static final Holder<MobEffect> ABSORPTION = register("absorption");

    private static Holder<MobEffect> register(String name) {
        return BuiltInRegistries.MOB_EFFECT.wrapAsHolder(
                BuiltInRegistries.MOB_EFFECT.register(Identifier.withDefaultNamespace(name), new MobEffect()));
    }
}
