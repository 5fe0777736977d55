package net.brivarix.fabric.quest;

import java.util.ArrayList;
import java.util.List;

import net.brivarix.common.events.Event;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.equine.AbstractChestedHorse;
import net.minecraft.world.entity.animal.feline.Cat;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.monster.Creeper;

/**
 * Builds an {@link Event.Subject} snapshot from a vanilla
 * {@link Entity}.
 *
 * <p>Attributes are probed by subtype with instanceof: the variant is
 * the color for Sheep and the variant for Cat. We emit what we know and
 * leave the rest null.
 */
public final class FabricEntityInspector {

    /** Build the snapshot. Returns {@code null} when the entity is null. */
    public Event.Subject describe(Entity e) {
        if (e == null) return null;
        return new Event.Subject(
            speciesOf(e),
            variantOf(e),
            ageOf(e),
            stateOf(e));
    }

    private static String speciesOf(Entity e) {
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
        // Species is the path part of the entity type key only, so types from different namespaces
        // with the same path look alike.
        return id == null ? null : id.getPath();
    }

    private static String variantOf(Entity e) {
        // Sheep report their wool color name as the variant, cats their registry variant path;
        // other entities get null.
        if (e instanceof Sheep s) return s.getColor().getName();
        if (e instanceof Cat c) return holderPath(c.getVariant());
        return null;
    }

    private static String ageOf(Entity e) {
        // Only ageable mobs report an age; every other entity leaves it null.
        if (e instanceof AgeableMob a) return a.isBaby() ? "baby" : "adult";
        return null;
    }

    /**
     * Flags come from independent checks, so one entity can carry several (a tamed, named cat
     * gives "tamed" then "named"); an entity matching none gets an empty list, never null.
     */
    private static List<String> stateOf(Entity e) {
        List<String> flags = new ArrayList<>(2);
        if (e instanceof Creeper c && c.isPowered()) flags.add("charged");
        if (e instanceof Sheep s && s.isSheared()) flags.add("sheared");
        if (e instanceof TamableAnimal t && t.isTame()) flags.add("tamed");
        if (e instanceof AbstractChestedHorse ch && ch.hasChest()) flags.add("has_chest");
        // Only living entities get the "named" flag, so a custom-named item or other non-living
        // entity adds nothing.
        if (e instanceof LivingEntity && e.getCustomName() != null) flags.add("named");
        return flags;
    }

    private static <T> String holderPath(Holder<T> h) {
        if (h == null) return null;
        // Only the path of the registry key is kept, dropping the namespace; a holder with no key
        // yields null.
        return h.unwrapKey().map(k -> k.identifier().getPath()).orElse(null);
    }
}
