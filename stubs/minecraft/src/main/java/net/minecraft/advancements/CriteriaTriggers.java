// Stand-in for CriteriaTriggers (Minecraft); only what Brivarix uses.
package net.minecraft.advancements;

import net.minecraft.advancements.criterion.ImpossibleTrigger;

public final class CriteriaTriggers {
    private CriteriaTriggers() {}

    public static final ImpossibleTrigger IMPOSSIBLE = new ImpossibleTrigger();
}
