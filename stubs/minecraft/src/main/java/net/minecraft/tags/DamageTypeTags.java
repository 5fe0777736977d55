// Stand-in for DamageTypeTags (Minecraft); only what Brivarix uses.
package net.minecraft.tags;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    private DamageTypeTags() {}

    private static final Map<TagKey<DamageType>, Set<String>> MEMBERS = new HashMap<>();

    public static final TagKey<DamageType> IS_FIRE =
            tag("is_fire", "in_fire", "on_fire", "lava", "hot_floor", "campfire", "fireball");
    public static final TagKey<DamageType> IS_FALL = tag("is_fall", "fall", "stalagmite");
    public static final TagKey<DamageType> IS_EXPLOSION = tag("is_explosion", "explosion", "player_explosion");
    public static final TagKey<DamageType> IS_LIGHTNING = tag("is_lightning", "lightning_bolt");
    public static final TagKey<DamageType> IS_FREEZING = tag("is_freezing", "freeze");
    public static final TagKey<DamageType> IS_PROJECTILE =
            tag("is_projectile", "arrow", "trident", "thrown", "mob_projectile", "fireball");

    /** Whether a minecraft damage type is in the tag. */
    public static boolean contains(TagKey<DamageType> tag, ResourceKey<DamageType> type) {
        // Membership is a fixed list of minecraft paths here, whereas Minecraft fills damage type
        // tags from data packs, which can add types of any namespace.
        return type.identifier().getNamespace().equals("minecraft")
                && MEMBERS.getOrDefault(tag, Set.of()).contains(type.identifier().getPath());
    }

    private static TagKey<DamageType> tag(String name, String... types) {
        TagKey<DamageType> tag = TagKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace(name));
        MEMBERS.put(tag, Set.of(types));
        return tag;
    }
}
