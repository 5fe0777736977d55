// Stand-in for AbstractChestedHorse (Minecraft); only what Brivarix uses.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class AbstractChestedHorse extends AbstractHorse {

    private boolean chest;

    public AbstractChestedHorse(EntityType<?> type, Level level) { super(type, level); }

    public boolean hasChest() { return chest; }

    public void setChest(boolean chest) { this.chest = chest; }
}
