package net.brivarix.common.events;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One quest event as it goes on the wire and into the spool. {@code where}, {@code subject} and
 * {@code payload} may be null; Gson leaves null fields out of the JSON.
 *
 * @param id        unique per session and sequence, see {@link #makeId}; the backend dedups on it
 * @param timestamp epoch milliseconds
 */
public record Event(
        String id,
        String playerUuid,
        String type,
        long timestamp,
        Where where,
        Subject subject,
        Map<String, Object> payload
) {
    /** Where the event happened; {@code dist} is the horizontal distance from the world origin. */
    public record Where(double x, double z, String dimension, double dist, String biome) {}

    /** The entity the event is about; {@code state} lists flags such as "tamed" or "sheared". */
    public record Subject(String species, String variant, String age, List<String> state) {}

    /**
     * The UUID's 36-character string, a colon, then seq; seq 42 gives "<uuid>:42". Two events get
     * the same id only if a session UUID is paired with the same seq twice.
     */
    public static String makeId(UUID session, long seq) {
        return session + ":" + seq;
    }
}
