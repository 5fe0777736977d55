// Stand-in for EntityType (Minecraft); only what Brivarix uses.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.equine.AbstractChestedHorse;
import net.minecraft.world.entity.animal.feline.Cat;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {

    /**
     * With no factory, create on this type throws NullPointerException, where Minecraft's player
     * type creates nothing and returns null.
     */
    public static final EntityType<Player> PLAYER = register("player", null);
    public static final EntityType<Sheep> SHEEP = register("sheep", Sheep::new);
    public static final EntityType<Cow> COW = register("cow", Cow::new);
    public static final EntityType<Cat> CAT = register("cat", Cat::new);
    public static final EntityType<Creeper> CREEPER = register("creeper", Creeper::new);
    /**
     * Witches are plain Mob instances here, not Minecraft's Witch class.
     */
    public static final EntityType<Mob> WITCH = register("witch", Mob::new);
    public static final EntityType<AbstractChestedHorse> DONKEY = register("donkey", AbstractChestedHorse::new);
    public static final EntityType<AbstractArrow> ARROW = register("arrow", AbstractArrow::new);
    public static final EntityType<ThrownTrident> TRIDENT = register("trident", ThrownTrident::new);

    private final Factory<T> factory;

    public EntityType(Factory<T> factory) { this.factory = factory; }

    public T create(Level level) { return factory.create(this, level); }

    private static <T extends Entity> EntityType<T> register(String name, Factory<T> factory) {
        return BuiltInRegistries.ENTITY_TYPE.register(Identifier.withDefaultNamespace(name), new EntityType<>(factory));
    }

    public interface Factory<T extends Entity> { T create(EntityType<T> type, Level level); }
}
