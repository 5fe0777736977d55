// Stand-in for AdvancementProgress (Minecraft); only what Brivarix uses.
package net.minecraft.advancements;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdvancementProgress {

    private final Map<String, Boolean> criteria = new LinkedHashMap<>();
    private AdvancementRequirements requirements = new AdvancementRequirements(List.of());

    /** Takes the requirements and tracks each criterion they name. */
    public void update(AdvancementRequirements requirements) {
        this.requirements = requirements;
        requirements.requirements().forEach(group -> group.forEach(c -> criteria.putIfAbsent(c, false)));
    }

    /** True when the criterion is tracked and was not granted yet. */
    public boolean grantProgress(String criterion) {
        return Boolean.FALSE.equals(criteria.replace(criterion, true));
    }

    public boolean isDone() {
        return requirements.test(c -> criteria.getOrDefault(c, false));
    }
}
