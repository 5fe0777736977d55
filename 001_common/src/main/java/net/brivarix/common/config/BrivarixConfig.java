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
        boolean announceAchievements) {

    /**
     * Compact constructor runs for every instance, including defaults(), so no config object can
     * hold these invalid values.
     */
    public BrivarixConfig {
        if (apiBaseUrl == null || apiBaseUrl.isBlank()) {
            throw new IllegalArgumentException("api.url must not be blank");
        }
        // Both intervals feed repeating scheduler tasks as delay and period; zero or negative
        // would be rejected or spin.
        if (flushInterval == null || flushInterval.isNegative() || flushInterval.isZero()) {
            throw new IllegalArgumentException("api.flush_interval must be positive");
        }
        // At least one item per request, so a flush can always make progress.
        if (maxBatchSize < 1) {
            throw new IllegalArgumentException("api.max_batch_size must be >= 1");
        }
        if (heartbeatInterval == null || heartbeatInterval.isNegative() || heartbeatInterval.isZero()) {
            throw new IllegalArgumentException("api.heartbeat_interval must be positive");
        }
    }

    /** Default config suitable for a first-run generated file. */
    public static BrivarixConfig defaults(String apiToken) {
        // The token is not checked here; a blank token still builds a config, and start() then
        // refuses to run.
        return new BrivarixConfig(
                "https://api.stats-service.example",
                apiToken,
                Duration.ofSeconds(30),
                500,
                true, true, true, true, true,
                false,
                Duration.ofSeconds(10),
                true);
    }

    /** True when a non-blank API token has been set. */
    public boolean hasValidToken() {
        // Blank counts as unset, so a token of only spaces disables the core just like null.
        return apiToken != null && !apiToken.isBlank();
    }
}
