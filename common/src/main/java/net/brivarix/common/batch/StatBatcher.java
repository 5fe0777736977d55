package net.brivarix.common.batch;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.brivarix.common.api.ApiClient;
import net.brivarix.common.api.RuntimeSnapshot;
import net.brivarix.common.api.StatEvent;
import net.brivarix.common.platform.PluginLogger;

/**
 * Aggregates stat deltas per player and stat key between flushes, and keeps the latest stat
 * and runtime snapshot per player. Recording happens on the game thread and flushing on the
 * scheduler thread, so the pending state is guarded by this object's lock.
 */
public class StatBatcher {
    private final ApiClient api;
    private final PluginLogger log;
    private final int maxBatchSize;

    // Names outlive flushes: a player's name is cached once at join and reused by every batch.
    private final Map<UUID, String> usernames = new ConcurrentHashMap<>();
    /**
     * Not final: flush swaps in fresh maps under the lock, so these three are only touched while
     * holding it.
     */
    private Map<UUID, Map<String, Long>> pending = new LinkedHashMap<>();
    private Map<UUID, Map<String, Long>> snapshots = new LinkedHashMap<>();
    private Map<UUID, RuntimeSnapshot> runtime = new LinkedHashMap<>();

    public StatBatcher(ApiClient api, PluginLogger log, int maxBatchSize) {
        this.api = api;
        this.log = log;
        this.maxBatchSize = maxBatchSize;
    }

    /** Adds {@code value} to the player's pending total for {@code eventType}. */
    public synchronized void record(UUID playerUuid, String username, String eventType, long value) {
        rememberUsername(playerUuid, username);
        // Repeated deltas for the same stat key sum into one total, so a flush sends at most one
        // event per player and key.
        pending.computeIfAbsent(playerUuid, k -> new LinkedHashMap<>()).merge(eventType, value, Long::sum);
    }

    /** Caches the player's name for the identities sent with batches; blank names are ignored. */
    public void rememberUsername(UUID playerUuid, String username) {
        // Not synchronized, because the map is concurrent and is also read during flush, outside
        // the lock.
        if (username != null && !username.isBlank()) usernames.put(playerUuid, username);
    }

    /** Replaces the player's pending stat totals snapshot with {@code stats}. */
    public synchronized void recordSnapshot(UUID playerUuid, String username, Map<String, Long> stats) {
        rememberUsername(playerUuid, username);
        // Copied so later changes by the caller can't alter what is sent.
        snapshots.put(playerUuid, Map.copyOf(stats));
    }

    /** Replaces the player's pending runtime snapshot with {@code snapshot}. */
    public synchronized void recordRuntime(UUID playerUuid, String username, RuntimeSnapshot snapshot) {
        rememberUsername(playerUuid, username);
        runtime.put(playerUuid, snapshot);
    }

    /** Number of (player, stat key) totals awaiting the next flush. */
    public synchronized int pendingKeys() {
        int n = 0;
        for (Map<String, Long> stats : pending.values()) n += stats.size();
        return n;
    }

    /**
     * Sends everything pending in batches of at most {@code maxBatchSize} events; the snapshots
     * ride with the first batch. Pending state is cleared before sending, so a batch the client
     * gives up on is dropped rather than resent.
     */
    public void flush() {
        Map<UUID, Map<String, Long>> events;
        Map<UUID, Map<String, Long>> snaps;
        Map<UUID, RuntimeSnapshot> runtimes;
        // Swapping the maps lets the network sends run outside the lock without blocking recording
        // on the game thread.
        synchronized (this) {
            events = pending;
            snaps = snapshots;
            runtimes = runtime;
            pending = new LinkedHashMap<>();
            snapshots = new LinkedHashMap<>();
            runtime = new LinkedHashMap<>();
        }
        // Every event in one flush carries the same epoch-second timestamp.
        long now = System.currentTimeMillis() / 1000L;
        List<StatEvent> all = new ArrayList<>();
        events.forEach((uuid, stats) ->
                stats.forEach((type, value) -> all.add(new StatEvent(uuid, type, value, now))));
        if (all.isEmpty() && snaps.isEmpty() && runtimes.isEmpty()) return;

        List<ApiClient.StatSnapshot> statSnapshots = new ArrayList<>();
        snaps.forEach((uuid, stats) -> statSnapshots.add(new ApiClient.StatSnapshot(uuid, stats)));
        List<RuntimeSnapshot> runtimeSnapshots = new ArrayList<>(runtimes.values());

        int from = 0;
        // A do-while sends one batch even with no events, so snapshots alone still go out.
        do {
            // Needs maxBatchSize above zero, or the loop never advances. With 250 events and a
            // size of 100, the chunks are 0–100, 100–200 and 200–250.
            List<StatEvent> chunk = all.subList(from, Math.min(all.size(), from + maxBatchSize));
            Set<UUID> players = new LinkedHashSet<>();
            chunk.forEach(e -> players.add(e.playerUuid()));
            // Snapshot owners are named only in the first batch, which is the only one carrying
            // their snapshots.
            if (from == 0) {
                players.addAll(snaps.keySet());
                players.addAll(runtimes.keySet());
            }
            List<ApiClient.PlayerIdentity> identities = new ArrayList<>();
            // A player with no cached name is sent with a null name.
            for (UUID uuid : players) identities.add(new ApiClient.PlayerIdentity(uuid, usernames.get(uuid)));
            boolean sent = api.sendBatch(chunk, identities,
                    from == 0 ? statSnapshots : List.of(),
                    from == 0 ? runtimeSnapshots : List.of());
            if (!sent) log.debug("Stats batch of " + chunk.size() + " events dropped.");
            from += maxBatchSize;
        } while (from < all.size());
    }
}
