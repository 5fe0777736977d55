// Stand-in for Objective (Minecraft); only what Brivarix uses.
package net.minecraft.world.scores;

import net.minecraft.world.scores.criteria.ObjectiveCriteria;

public record Objective(String name, ObjectiveCriteria criteria) {
    public String getName() { return name; }

    public ObjectiveCriteria getCriteria() { return criteria; }
}
