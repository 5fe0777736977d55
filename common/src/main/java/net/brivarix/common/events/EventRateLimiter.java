package net.brivarix.common.events;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.brivarix.common.platform.PluginLogger;

/**
 * Token bucket per player and event type, sized by {@link QuestEventTypes#volumeClass}. A bucket
 * starts full; an event refused here is dropped by the caller.
 */
public final class EventRateLimiter {

    private final PluginLogger logger;
    private final Map<String, Bucket> buckets = new ConcurrentHashMap<>();

    public EventRateLimiter(PluginLogger logger) {
        this.logger = logger;
    }

    /** Takes one token from the player's bucket for {@code type}; false when it is empty. */
    public boolean tryAcquire(UUID playerUuid, String type) {
        QuestEventTypes.VolumeClass vc = QuestEventTypes.volumeClass(type);
        // Buckets are keyed by UUID and type joined with '|'. A new bucket starts full at the
        // class's burst.
        Bucket b = buckets.computeIfAbsent(playerUuid + "|" + type, k -> new Bucket(vc.burst));
        // The concurrent map only makes bucket creation atomic. Locking the bucket keeps the
        // refill and the take of one key together.
        synchronized (b) {
            long now = System.nanoTime();
            // The refill is elapsed seconds times the rate, capped at burst. For example, 0.5 s at
            // 4 per second adds 2 tokens. Fractional tokens carry over to the next call.
            b.tokens = Math.min(vc.burst, b.tokens + (now - b.lastNanos) / 1e9 * vc.refillPerSecond);
            b.lastNanos = now;
            if (b.tokens >= 1) {
                b.tokens -= 1;
                b.limited = false;
                return true;
            }
            // Warn once per run of refusals, not once per dropped event.
            if (!b.limited) {
                b.limited = true;
                logger.warn("Quest events rate limited: " + type + " for " + playerUuid);
            }
            return false;
        }
    }

    private static final class Bucket {
        double tokens;
        long lastNanos = System.nanoTime();
        boolean limited;

        Bucket(int burst) {
            this.tokens = burst;
        }
    }
}
