// Stand-in for Cat (Minecraft); only what Brivarix uses.
package net.minecraft.world.entity.animal.feline;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

public class Cat extends TamableAnimal {

    /**
     * Every cat here is tabby and cannot change; Minecraft picks variants at spawn.
     */
    private final Holder<CatVariant> variant = new Holder<>(
            ResourceKey.create(Registries.CAT_VARIANT, Identifier.withDefaultNamespace("tabby")), new CatVariant());

    public Cat(EntityType<?> type, Level level) { super(type, level); }

    public Holder<CatVariant> getVariant() { return variant; }
}
