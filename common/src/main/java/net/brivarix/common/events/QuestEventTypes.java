/*
 * Defines the string identifiers for quest events, groups them into the full vocabulary and one
 * set per emitter, and gives each type a token-bucket rate profile. Each set is an immutable
 * Set.of built once when the class loads. VOLUME_CLASSES maps all 22 identifiers to one of three
 * VolumeClass profiles. volumeClass reads that map and falls back to INTERACTIVE for any string it
 * does not hold.
 */
package net.brivarix.common.events;

import java.util.Map;
import java.util.Set;

// Canonical quest-event type identifiers.
public final class QuestEventTypes {
    /**
     * The private constructor blocks instantiation, so the class is used only through its static
     * constants and volumeClass.
     */
    private QuestEventTypes() {}

    /**
     * Each value uses a dotted category.action form. These strings are compared exactly, with no
     * globbing, against a manifest's events list and the VOLUME_CLASSES keys, so renaming one
     * changes which events match both.
     */
    public static final String SESSION_START       = "session.start";
    public static final String SESSION_END         = "session.end";
    public static final String PLAYER_DEATH        = "player.death";
    public static final String PLAYER_SLEEP        = "player.sleep";
    public static final String DIMENSION_CHANGE    = "dimension.change";
    public static final String BIOME_ENTER         = "biome.enter";
    public static final String STRUCTURE_ENTER     = "structure.enter";
    public static final String ADVANCEMENT_EARNED  = "advancement.earned";
    public static final String RAID_WIN            = "raid.win";
    public static final String BLOCK_MINE          = "block.mine";
    public static final String BLOCK_PLACE         = "block.place";
    public static final String ENTITY_KILL         = "entity.kill";
    public static final String ENTITY_BREED        = "entity.breed";
    public static final String ENTITY_TAME         = "entity.tame";
    public static final String ENTITY_CONVERT      = "entity.convert";
    public static final String ENTITY_INTERACT     = "entity.interact";
    public static final String ITEM_SMITH          = "item.smith";
    public static final String ITEM_CONSUME        = "item.consume";
    public static final String ITEM_FISH           = "item.fish";
    public static final String ITEM_ENCHANT        = "item.enchant";
    public static final String ITEM_BREW           = "item.brew";
    public static final String VILLAGER_TRADE      = "villager.trade";

    // Closed vocabulary of all known event types.
    public static final Set<String> ALL = Set.of(
            SESSION_START, SESSION_END,
            PLAYER_DEATH, PLAYER_SLEEP, DIMENSION_CHANGE, BIOME_ENTER,
            STRUCTURE_ENTER, ADVANCEMENT_EARNED, RAID_WIN,
            BLOCK_MINE, BLOCK_PLACE,
            ENTITY_KILL, ENTITY_BREED, ENTITY_TAME, ENTITY_CONVERT, ENTITY_INTERACT,
            ITEM_SMITH, ITEM_CONSUME, ITEM_FISH, ITEM_ENCHANT, ITEM_BREW,
            VILLAGER_TRADE
    );

    // Event types each emitter produces; currently both cover the full vocabulary.
    public static final Set<String> PAPER = Set.of(
            SESSION_START, SESSION_END, PLAYER_DEATH, PLAYER_SLEEP,
            DIMENSION_CHANGE, ADVANCEMENT_EARNED, BLOCK_MINE, BLOCK_PLACE,
            ENTITY_KILL, ENTITY_BREED, ENTITY_TAME, ENTITY_CONVERT,
            ITEM_CONSUME, ITEM_ENCHANT,
            BIOME_ENTER, STRUCTURE_ENTER, RAID_WIN,
            ENTITY_INTERACT, ITEM_SMITH, ITEM_FISH, ITEM_BREW, VILLAGER_TRADE
    );
    /**
     * Set.of throws on a duplicate or null element, so adding a type twice to ALL, PAPER or FABRIC
     * fails when the class initialises rather than being silently ignored. Map.ofEntries below
     * does the same for a repeated key.
     */
    public static final Set<String> FABRIC = Set.of(
            SESSION_START, SESSION_END, PLAYER_DEATH, PLAYER_SLEEP,
            DIMENSION_CHANGE, BIOME_ENTER, STRUCTURE_ENTER, ADVANCEMENT_EARNED,
            RAID_WIN, BLOCK_MINE, BLOCK_PLACE,
            ENTITY_KILL, ENTITY_BREED, ENTITY_TAME, ENTITY_CONVERT, ENTITY_INTERACT,
            ITEM_SMITH, ITEM_CONSUME, ITEM_FISH, ITEM_ENCHANT, ITEM_BREW,
            VILLAGER_TRADE
    );

    // ------------------------------------------------------------------
    // Volume class — token-bucket burst + refill profile per event type.
    //
    // burst           — number of tokens the bucket holds at most.
    // refillPerSecond — tokens added per second.
    public enum VolumeClass {
        /**
         * MILESTONE covers rare, one-off events. An empty bucket here needs 20 / 5 = 4 seconds to
         * refill to its full 20-token burst.
         */
        MILESTONE  (20,  5.0),     // 20-burst, +5/s
        /**
         * INTERACTIVE covers events that follow direct player actions. A drained bucket refills in
         * 60 / 20 = 3 seconds.
         */
        INTERACTIVE(60,  20.0),    // 60-burst, +20/s
        /**
         * FIREHOSE covers high-frequency events such as mining, placing and kills. It allows a
         * burst of 200, then a sustained 60 per second, and refills from empty in about 3.3
         * seconds.
         */
        FIREHOSE   (200, 60.0);    // 200-burst, +60/s

        public final int burst;
        public final double refillPerSecond;

        /**
         * Each constant's two arguments are stored unchanged in public final fields. Callers read
         * burst and refillPerSecond directly, and no method recomputes them.
         */
        VolumeClass(int burst, double refillPerSecond) {
            this.burst = burst;
            this.refillPerSecond = refillPerSecond;
        }
    }

    // Per-event volume class.
    public static final Map<String, VolumeClass> VOLUME_CLASSES =
            Map.ofEntries(
                    Map.entry(SESSION_START,      VolumeClass.MILESTONE),
                    Map.entry(SESSION_END,        VolumeClass.MILESTONE),
                    Map.entry(PLAYER_DEATH,       VolumeClass.MILESTONE),
                    Map.entry(PLAYER_SLEEP,       VolumeClass.MILESTONE),
                    Map.entry(DIMENSION_CHANGE,   VolumeClass.MILESTONE),
                    Map.entry(BIOME_ENTER,        VolumeClass.MILESTONE),
                    Map.entry(STRUCTURE_ENTER,    VolumeClass.MILESTONE),
                    Map.entry(ADVANCEMENT_EARNED, VolumeClass.MILESTONE),
                    Map.entry(RAID_WIN,           VolumeClass.MILESTONE),
                    Map.entry(ENTITY_BREED,       VolumeClass.MILESTONE),
                    Map.entry(ENTITY_TAME,        VolumeClass.MILESTONE),
                    Map.entry(ENTITY_CONVERT,     VolumeClass.MILESTONE),
                    Map.entry(ITEM_SMITH,         VolumeClass.MILESTONE),
                    Map.entry(ITEM_ENCHANT,       VolumeClass.MILESTONE),
                    Map.entry(ITEM_BREW,          VolumeClass.MILESTONE),
                    Map.entry(ENTITY_INTERACT,    VolumeClass.INTERACTIVE),
                    Map.entry(VILLAGER_TRADE,     VolumeClass.INTERACTIVE),
                    Map.entry(ITEM_FISH,          VolumeClass.INTERACTIVE),
                    Map.entry(ITEM_CONSUME,       VolumeClass.INTERACTIVE),
                    Map.entry(BLOCK_MINE,         VolumeClass.FIREHOSE),
                    Map.entry(BLOCK_PLACE,        VolumeClass.FIREHOSE),
                    Map.entry(ENTITY_KILL,        VolumeClass.FIREHOSE)
            );

    // Returns the volume class for an event type, defaulting to INTERACTIVE
    // for unknown event types.
    public static VolumeClass volumeClass(String type) {
        // A type missing from the map, such as a misspelt identifier, is not rejected. It quietly
        // gets the middle profile of a 60-token burst and +20 per second. For example,
        // "block.mined" would get that profile instead of FIREHOSE.
        return VOLUME_CLASSES.getOrDefault(type, VolumeClass.INTERACTIVE);
    }
}
