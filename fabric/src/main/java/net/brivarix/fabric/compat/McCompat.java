package net.brivarix.fabric.compat;

import java.util.Map;
import java.util.Optional;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementRequirements;
import net.minecraft.advancements.AdvancementRewards;
import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.advancements.Criterion;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.advancements.criterion.ImpossibleTrigger;
import net.minecraft.world.entity.EntityType;

/**
 * Small seam for version-dependent Minecraft constructs used by the Fabric
 * listeners, so {@link net.brivarix.fabric.listeners.FabricAdvancementToastNotifier}
 * and the advancement listener don't touch them directly.
 */
public final class McCompat {
    private McCompat() {}

    /** Shared trigger instance for the single impossible criterion of a toast advancement. */
    private static final ImpossibleTrigger.TriggerInstance TRIGGER_INSTANCE = new ImpossibleTrigger.TriggerInstance();

    /**
     * Builds a throwaway advancement whose only criterion uses the impossible trigger, so it can
     * never complete by gameplay; completion comes only from progress sent in a packet.
     * criterionName must match the name listed in requirements, or the sent progress never
     * satisfies it.
     */
    public static Advancement toastAdvancement(
            Optional<DisplayInfo> display,
            AdvancementRequirements requirements,
            String criterionName) {
        return new Advancement(
                Optional.empty(),
                display,
                AdvancementRewards.EMPTY,
                Map.of(criterionName, new Criterion<>(CriteriaTriggers.IMPOSSIBLE, TRIGGER_INSTANCE)),
                requirements,
                false);
    }

    /** Returns {@link EntityType#WITCH}. */
    public static EntityType<?> witch() {
        return EntityType.WITCH;
    }

    /**
     * Returns the sheep entity type compared against in the jeb-the-rainbow check.
     */
    public static EntityType<?> sheep() {
        return EntityType.SHEEP;
    }
}
