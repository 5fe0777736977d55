// Stand-in for DamageSource (Minecraft); only what Brivarix uses.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {

    private final ResourceKey<DamageType> type;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(ResourceKey<DamageType> type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public boolean is(ResourceKey<DamageType> key) { return type.equals(key); }

    public boolean is(TagKey<DamageType> tag) { return DamageTypeTags.contains(tag, type); }

    /** The entity to blame: the attacker, or the shooter of a projectile. */
    public Entity getEntity() { return causingEntity; }

    /** The entity that hit: the attacker itself, or the projectile. */
    public Entity getDirectEntity() { return directEntity; }

    /**
     * The key path here, not the type's own msgId as in Minecraft.
     */
    public String getMsgId() { return type.identifier().getPath(); }
}
