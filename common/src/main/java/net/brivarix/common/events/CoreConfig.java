package net.brivarix.common.events;

/**
 * Settings of the {@link QuestCore}.
 *
 * @param senderIntervalMs  how often queued events are posted
 * @param manifestRefreshMs how often the manifest is fetched again
 */
public record CoreConfig(long senderIntervalMs, long manifestRefreshMs) {

    /**
     * Five minutes: 5 × 60,000 ms = 300,000 ms. The L suffix keeps the product a long.
     */
    private static final long DEFAULT_MANIFEST_REFRESH_MS = 5 * 60_000L;

    /** Defaults, with the given sender interval. */
    public static CoreConfig withSenderIntervalMs(long ms) {
        return new CoreConfig(ms, DEFAULT_MANIFEST_REFRESH_MS);
    }
}
