// Stand-in for ImpossibleTrigger (Minecraft); only what Brivarix uses.
package net.minecraft.advancements.criterion;

import net.minecraft.advancements.CriterionTrigger;

public class ImpossibleTrigger implements CriterionTrigger<ImpossibleTrigger.TriggerInstance> {
    public record TriggerInstance() {}
}
