package net.brivarix.common.config;

import java.time.Duration;

/**
 * Parsed view of the plugin configuration.
 *
 * <p>Construction validates ranges and fails fast: a malformed config raises an
 * {@link IllegalArgumentException} at startup. Loading from a specific config
 * format is the platform wrapper's job; it maps raw values into this type.
 *
 * @param apiBaseUrl      API base URL
 * @param apiToken        per-server API token from the dashboard
 * @param flushInterval   how often accumulated stats are flushed to the API
 * @param maxBatchSize    max batch size per flush request
 * @param trackBlocks     whether block place/break events are counted
 * @param trackMobs       whether mob kill events are counted
 * @param trackDeaths     whether player death events are counted
 * @param trackTimePlayed whether play-time is accumulated per session
 * @param trackDistance   whether distance-walked aggregation is enabled
 * @param debugLogging    verbose logging
 * @param heartbeatInterval how often the server heartbeat is sent to the API
 * @param announceAchievements whether the plugin announces obtained advancements in public chat
 */
public record BrivarixConfig(
        String apiBaseUrl,
        String apiToken,
        Duration flushInterval,
        int maxBatchSize,
        boolean trackBlocks,
        boolean trackMobs,
        boolean trackDeaths,
        boolean trackTimePlayed,
        boolean trackDistance,
        boolean debugLogging,
        Duration heartbeatInterval,
        Duration statsPollInterval,
        boolean announceAchievements,
        boolean telemetryEnabled
) {
    /**
     * Runs on every construction, so a config that gets built always has a non-blank URL, a batch
     * size of at least 1, and positive flush, heartbeat and poll intervals. A zero or negative
     * interval, or a null one, throws at once instead of failing later.
     */
    public BrivarixConfig {
        if (apiBaseUrl == null || apiBaseUrl.isBlank()) {
            throw new IllegalArgumentException("api.url must not be blank");
        }
        if (flushInterval == null || flushInterval.isNegative() || flushInterval.isZero()) {
            throw new IllegalArgumentException("api.flush_interval must be positive");
        }
        if (maxBatchSize < 1) {
            throw new IllegalArgumentException("api.max_batch_size must be >= 1");
        }
        if (heartbeatInterval == null || heartbeatInterval.isNegative() || heartbeatInterval.isZero()) {
            throw new IllegalArgumentException("api.heartbeat_interval must be positive");
        }
        if (statsPollInterval == null || statsPollInterval.isNegative() || statsPollInterval.isZero()) {
            throw new IllegalArgumentException("api.stats_poll_interval must be positive");
        }
    }

    /**
     * The token passes through unchecked. The values are 30s flush, 500-item batches, 10s
     * heartbeat and 5s stats poll, with every tracker on and debug logging off.
     */
    public static BrivarixConfig defaults(String token) {
        return new BrivarixConfig(
                "https://api.stats-service.example",
                token,
                Duration.ofSeconds(30),
                500,
                true,
                true,
                true,
                true,
                true,
                false,
                Duration.ofSeconds(10),
                Duration.ofSeconds(5),
                true,
                false
        );
    }

    /**
     * The token is the one field the constructor leaves unchecked, so it may be null or blank.
     * Callers use this to decide whether to talk to the API.
     */
    public boolean hasValidToken() {
        return apiToken != null && !apiToken.isBlank();
    }
}
