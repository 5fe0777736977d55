package net.brivarix.common.events;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Immutable description of what an emitter sends. Any list or the predicate map may be null, and
 * every query below treats a null as absent rather than throwing.
 */
public record Manifest(
        String version,
        List<String> events,
        List<String> blockTypes,
        List<String> entitySpecies,
        List<String> interactActions,
        List<String> scoreboardCriteria,
        List<String> stats,
        Map<String, EventPredicate> eventPredicates,
        Sensors sensors
) {
    public record EventPredicate(
            List<String> blockTypes,
            List<String> species,
            List<String> actions,
            List<String> biomes,
            boolean unfiltered
    ) {}

    /** Player-state conditions the platform polls; each emits once when it becomes true. */
    public record Sensors(List<HoldItem> holdItems, List<String> wornItems, List<YBand> yBands) {}

    public record HoldItem(String item, int minCount) {}

    /** A null bound is open. */
    public record YBand(String band, Integer lo, Integer hi) {}

    /**
     * All lists and the map are empty and non-null, so every gate query returns false and every
     * predicate check passes.
     */
    public static Manifest empty() {
        return new Manifest("", List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), Map.of(), null);
    }

    public boolean emitsEvent(String type) {
        return events != null && events.contains(type);
    }

    // True when the event has no gate for a given field or the value matches one of
    // the predicate's entries; false otherwise.
    public boolean passesPredicate(String eventType, String blockType, String species, String action, String biome) {
        // A manifest without predicates filters nothing, so every event passes.
        if (eventPredicates == null) return true;
        EventPredicate pred = eventPredicates.get(eventType);
        // An event with no predicate entry, or one marked unfiltered, skips all four field checks.
        if (pred == null || pred.unfiltered()) return true;
        // Each field is checked only when the caller supplied a value and the predicate lists at
        // least one entry. A null argument or an empty list means that field is not gated.
        if (blockType != null && isNonEmpty(pred.blockTypes()) && !matchesAny(pred.blockTypes(), blockType)) {
            return false;
        }
        if (species != null && isNonEmpty(pred.species()) && !matchesAny(pred.species(), species)) {
            return false;
        }
        if (action != null && isNonEmpty(pred.actions()) && !matchesAny(pred.actions(), action)) {
            return false;
        }
        if (biome != null && isNonEmpty(pred.biomes()) && !matchesAny(pred.biomes(), biome)) {
            return false;
        }
        return true;
    }

    private static boolean isNonEmpty(List<String> list) {
        return list != null && !list.isEmpty();
    }

    /**
     * Starred entries are tried as globs only after the exact comparison fails, so plain entries
     * never go through split.
     */
    private static boolean matchesAny(List<String> list, String value) {
        for (String entry : list) {
            if (entry.equals(value) || (entry.indexOf('*') >= 0 && globMatch(entry, value))) {
                return true;
            }
        }
        return false;
    }

    public boolean gatesBlock(String blockType) {
        return contains(blockTypes, blockType);
    }

    public boolean gatesSpecies(String species) {
        return contains(entitySpecies, species);
    }

    public boolean gatesAction(String action) {
        return contains(interactActions, action);
    }

    private static boolean contains(List<String> list, String value) {
        if (list == null) return false;
        // An entry that equals the value verbatim matches even if it contains '*', which is why
        // the loop below can skip exact comparison.
        if (list.contains(value)) return true;  // exact match fast-path

        // Glob entries ('*' matches any run of characters):
        //   *foo*  → contains("foo")
        //   foo_*  → startsWith("foo_")
        //   *_foo  → endsWith("_foo")
        // Multi-* shapes require all literal parts to appear in order.
        for (String entry : list) {
            if (entry.indexOf('*') < 0) continue;
            if (globMatch(entry, value)) return true;
        }
        return false;
    }

    /**
     * Here "mine_*_ore" splits into ["mine_", "_ore"] and matches "mine_iron_ore". The limit of -1
     * keeps trailing empty parts, so "foo*" gives ["foo", ""].
     */
    static boolean globMatch(String pattern, String s) {
        String[] parts = pattern.split("\\*", -1);
        if (parts.length == 1) return pattern.equals(s); // no star — exact
        // The first literal must be a prefix. When the pattern starts with '*' this part is empty
        // and always matches.
        if (!s.startsWith(parts[0])) return false;
        int idx = parts[0].length();
        // Streaming match for middle parts.
        for (int i = 1; i < parts.length - 1; i++) {
            // Each middle part is matched at its leftmost position after the previous part and
            // never overlaps it. Taking the earliest match cannot lose a match that a later
            // position would find.
            int found = s.indexOf(parts[i], idx);
            if (found < 0) return false;
            idx = found + parts[i].length();
        }
        String last = parts[parts.length - 1];
        // Only the text after the last consumed index is tested, so "a*a" does not match "a",
        // because one character cannot be both prefix and suffix.
        return s.substring(idx).endsWith(last) || last.isEmpty();
    }

    // Returns the explicit `events` list as a set (empty when absent).
    public Set<String> eventSet() {
        // Set.copyOf drops duplicate entries. It throws if the list holds a null element.
        return events == null ? Set.of() : Set.copyOf(events);
    }
}
