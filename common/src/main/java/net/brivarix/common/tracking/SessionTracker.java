package net.brivarix.common.tracking;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.brivarix.common.batch.StatBatcher;
import net.brivarix.common.config.BrivarixConfig;
import net.brivarix.common.platform.PlatformAdapter;

/**
 * Open play sessions. Each {@link #tick()} credits every open session with the whole seconds
 * played and the distance moved since its previous tick, as {@code time_played} and
 * {@code distance_walked} (centimetres) stat deltas in the batcher.
 */
public class SessionTracker {
    private final PlatformAdapter platform;
    private final StatBatcher batcher;
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

    public SessionTracker(PlatformAdapter platform, StatBatcher batcher) {
        this.platform = platform;
        this.batcher = batcher;
    }

    public void onPlayerJoin(UUID playerUuid) {
        // Elapsed time counts from join, so the first tick credits the seconds since then.
        sessions.put(playerUuid, new Session(System.currentTimeMillis(), platform.distanceWalkedCm(playerUuid)));
    }

    public void onPlayerQuit(UUID playerUuid) {
        // Seconds and distance gained since the last tick are dropped, not credited.
        sessions.remove(playerUuid);
    }

    /** Credits each open session with what it gained since its last tick. */
    public synchronized void tick() {
        BrivarixConfig config = platform.config();
        long now = System.currentTimeMillis();
        sessions.forEach((uuid, s) -> {
            // May be null when the player is no longer online; it is passed to the batcher
            // unchanged.
            String name = platform.usernameOf(uuid);
            // Only whole seconds are credited; the remainder carries over to the next tick.
            long seconds = (now - s.lastTickMs) / 1000L;
            // For example, 2,700 ms elapsed credits 2 s and advances lastTickMs by 2,000, leaving
            // 700 ms for the next tick.
            s.lastTickMs += seconds * 1000L;
            if (config.trackTimePlayed() && seconds > 0) {
                batcher.record(uuid, name, "time_played", seconds);
            }
            // -1 means the platform does not know the distance: nothing is credited, and the
            // first known value becomes the baseline.
            long distance = platform.distanceWalkedCm(uuid);
            if (distance < 0) return;
            // A lower reading than before credits nothing, but it still becomes the new baseline
            // below.
            if (config.trackDistance() && s.lastDistanceCm >= 0 && distance > s.lastDistanceCm) {
                batcher.record(uuid, name, "distance_walked", distance - s.lastDistanceCm);
            }
            s.lastDistanceCm = distance;
        });
    }

    private static final class Session {
        long lastTickMs;
        long lastDistanceCm;

        Session(long lastTickMs, long lastDistanceCm) {
            this.lastTickMs = lastTickMs;
            this.lastDistanceCm = lastDistanceCm;
        }
    }
}
