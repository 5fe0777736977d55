package net.brivarix.common.events;

import java.util.Map;
import java.util.Set;

// Canonical quest-event type identifiers.
public final class QuestEventTypes {
    private QuestEventTypes() {}

    /**
     * These strings are the wire identifiers that manifests and predicates compare against.
     * Renaming one breaks matching for any data that uses the old string.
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
     * Listed in a different order from PAPER, but it holds the same 22 members as ALL. Set order
     * is irrelevant.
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
        MILESTONE  (20,  5.0),     // 20-burst, +5/s
        INTERACTIVE(60,  20.0),    // 60-burst, +20/s
        FIREHOSE   (200, 60.0);    // 200-burst, +60/s

        public final int burst;
        public final double refillPerSecond;

        VolumeClass(int burst, double refillPerSecond) {
            this.burst = burst;
            this.refillPerSecond = refillPerSecond;
        }
    }

    // Per-event volume class.
    public static final java.util.Map<String, VolumeClass> VOLUME_CLASSES =
            java.util.Map.ofEntries(
                    java.util.Map.entry(SESSION_START,      VolumeClass.MILESTONE),
                    java.util.Map.entry(SESSION_END,        VolumeClass.MILESTONE),
                    java.util.Map.entry(PLAYER_DEATH,       VolumeClass.MILESTONE),
                    java.util.Map.entry(PLAYER_SLEEP,       VolumeClass.MILESTONE),
                    java.util.Map.entry(DIMENSION_CHANGE,   VolumeClass.MILESTONE),
                    java.util.Map.entry(BIOME_ENTER,        VolumeClass.MILESTONE),
                    java.util.Map.entry(STRUCTURE_ENTER,    VolumeClass.MILESTONE),
                    java.util.Map.entry(ADVANCEMENT_EARNED, VolumeClass.MILESTONE),
                    java.util.Map.entry(RAID_WIN,           VolumeClass.MILESTONE),
                    java.util.Map.entry(ENTITY_BREED,       VolumeClass.MILESTONE),
                    java.util.Map.entry(ENTITY_TAME,        VolumeClass.MILESTONE),
                    java.util.Map.entry(ENTITY_CONVERT,     VolumeClass.MILESTONE),
                    java.util.Map.entry(ITEM_SMITH,         VolumeClass.MILESTONE),
                    java.util.Map.entry(ITEM_ENCHANT,       VolumeClass.MILESTONE),
                    java.util.Map.entry(ITEM_BREW,          VolumeClass.MILESTONE),
                    java.util.Map.entry(ENTITY_INTERACT,    VolumeClass.INTERACTIVE),
                    java.util.Map.entry(VILLAGER_TRADE,     VolumeClass.INTERACTIVE),
                    java.util.Map.entry(ITEM_FISH,          VolumeClass.INTERACTIVE),
                    java.util.Map.entry(ITEM_CONSUME,       VolumeClass.INTERACTIVE),
                    java.util.Map.entry(BLOCK_MINE,         VolumeClass.FIREHOSE),
                    java.util.Map.entry(BLOCK_PLACE,        VolumeClass.FIREHOSE),
                    java.util.Map.entry(ENTITY_KILL,        VolumeClass.FIREHOSE)
            );

    // Returns the volume class for an event type, defaulting to INTERACTIVE
    // for unknown event types.
    public static VolumeClass volumeClass(String type) {
        // An unknown or null type never fails. It gets the middle profile of 60 burst and 20 per
        // second, so a new event type left out of the map is limited at that rate instead of being
        // rejected.
        return VOLUME_CLASSES.getOrDefault(type, VolumeClass.INTERACTIVE);
    }
}
