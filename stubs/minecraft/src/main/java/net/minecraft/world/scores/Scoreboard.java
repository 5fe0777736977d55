// Stand-in for Scoreboard (Minecraft); only what Brivarix uses.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

public class Scoreboard {

    private final Map<String, Objective> objectives = new ConcurrentHashMap<>();
    private final Map<Objective, Map<UUID, Integer>> scores = new ConcurrentHashMap<>();

    public Collection<Objective> getObjectives() { return List.copyOf(objectives.values()); }

    /** The named objective, added with the given criteria if it is new. */
    public Objective getOrAddObjective(String name, ObjectiveCriteria criteria) {
        return objectives.computeIfAbsent(name, n -> new Objective(n, criteria));
    }

    public void setScore(Entity holder, Objective objective, int value) {
        // Scores are keyed by UUID here; Minecraft keys players by name.
        scores.computeIfAbsent(objective, o -> new ConcurrentHashMap<>()).put(holder.getUUID(), value);
    }

    /** The holder's score, or null when it has none in that objective. */
    public ReadOnlyScoreInfo getPlayerScoreInfo(Entity holder, Objective objective) {
        Integer value = scores.getOrDefault(objective, Map.of()).get(holder.getUUID());
        return value == null ? null : () -> value;
    }
}
