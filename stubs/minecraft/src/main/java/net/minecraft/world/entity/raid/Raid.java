// Stand-in for Raid (Minecraft); only what Brivarix uses.
package net.minecraft.world.entity.raid;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.Entity;

public class Raid {

    private final Set<UUID> heroesOfTheVillage = new HashSet<>();

    public void addHeroOfTheVillage(Entity entity) { heroesOfTheVillage.add(entity.getUUID()); }
}
