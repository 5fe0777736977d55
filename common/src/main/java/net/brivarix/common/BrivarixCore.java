package net.brivarix.common;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.brivarix.common.advancements.UnlockBatcher;
import net.brivarix.common.api.ApiClient;
import net.brivarix.common.api.RuntimeSnapshot;
import net.brivarix.common.batch.StatBatcher;
import net.brivarix.common.config.BrivarixConfig;
import net.brivarix.common.platform.PlatformAdapter;
import net.brivarix.common.platform.PluginLogger;
import net.brivarix.common.platform.Scheduler;
import net.brivarix.common.quests.QuestBoard;
import net.brivarix.common.tracking.SessionTracker;

/**
 * Platform-independent core of the Brivarix plugin.
 *
 * <p>Wires the {@link ApiClient}, {@link StatBatcher}, {@link SessionTracker}
 * and the flush scheduler together. A platform wrapper constructs it once at
 * startup with its {@link PlatformAdapter}, then forwards gameplay events to
 * the {@code on*} methods and lifecycle events to {@link #start()} /
 * {@link #stop()}.
 *
 * <p>Periodic flushes, heartbeats and API requests run on the platform's async scheduler.
 */
public class BrivarixCore {
    private final PlatformAdapter platform;
    private final PluginLogger log;
    private final BrivarixConfig config;
    private final ApiClient api;
    private final StatBatcher batcher;
    private final SessionTracker sessions;
    private final UnlockBatcher unlocks;
    private final HeartbeatCollector heartbeat;

    private Scheduler.Cancellable flushTask;
    private Scheduler.Cancellable heartbeatTask;
    private boolean running;
    // installed datapack pack version, reported with each heartbeat; empty until set.
    private volatile String datapackVersion = "";

    public BrivarixCore(PlatformAdapter platform) {
        this.platform = platform;
        this.log = platform.logger();
        this.config = platform.config();
        this.api = new ApiClient(config, log);
        this.batcher = new StatBatcher(api, log, config.maxBatchSize());
        this.sessions = new SessionTracker(platform, batcher);
        this.unlocks = new UnlockBatcher(api, log);
        this.heartbeat = new HeartbeatCollector(platform, api, () -> datapackVersion);
    }

    /** Registers the installed datapack pack version so the next heartbeat reports it. */
    public void setDatapackVersion(String version) {
        this.datapackVersion = version == null ? "" : version;
    }

    /** Starts the periodic flush and heartbeat tasks. Does nothing without an API token. */
    public void start() {
        // Repeated calls are no-ops while running, so a second start never schedules a second pair
        // of repeating tasks.
        if (running) return;
        // Without a token nothing is scheduled and running stays false, so every on* entry point
        // and tryUnlock silently drop their input.
        if (!config.hasValidToken()) {
            log.warn("Brivarix plugin is installed but no API token is set. "
                    + "Get one at https://stats-service.example/dashboard and set it in config.");
            return;
        }
        long periodMs = config.flushInterval().toMillis();
        // Initial delay equals the period, so the first flush happens one full interval after
        // start, not immediately.
        flushTask = platform.scheduler().repeatAsync(periodMs, periodMs, () -> {
            try {
                // Session time is folded into the batcher before the flush so the elapsed
                // play-time goes out in this same batch.
                sessions.tick();
                batcher.flush();
                unlocks.flush();
            } catch (Exception e) {
                log.error("Unexpected error in flush cycle", e);
            }
        });
        long heartbeatMs = config.heartbeatInterval().toMillis();
        heartbeatTask = platform.scheduler().repeatAsync(heartbeatMs, heartbeatMs, () -> {
            try {
                heartbeat.tick();
            } catch (Exception e) {
                // never let a heartbeat failure break the rest of the cycle
                log.error("Unexpected error in heartbeat cycle", e);
            }
        });
        // Set only after both tasks are scheduled; events arriving before this point are ignored.
        running = true;
        log.info("Brivarix core started — " + platform.info().kind()
                + " " + platform.info().serverVersion()
                + " (MC " + platform.info().minecraftVersion() + "), flushing every "
                + config.flushInterval().toSeconds() + "s");
    }

    /** Stops the scheduled tasks and sends one final batch. */
    public void stop() {
        if (!running) return;
        // Cleared first so event methods stop recording while the final flush drains what is
        // already queued.
        running = false;
        if (flushTask != null) {
            flushTask.cancel();
            flushTask = null;
        }
        if (heartbeatTask != null) {
            heartbeatTask.cancel();
            heartbeatTask = null;
        }
        // best-effort final flush before the server goes down
        try {
            // Same order as the periodic cycle: tick sessions, then stats, then unlocks.
            sessions.tick();
            batcher.flush();
            unlocks.flush();
        } catch (Exception e) {
            log.warn("Error during final flush on shutdown: " + e.getMessage());
        }
        log.info("Brivarix core stopped.");
    }

    /** Triggers an immediate flush on the async scheduler (e.g. admin command). */
    public void flushNow() {
        // Unlike the periodic task there is no catch here and no running check, so it flushes even
        // when the core is stopped.
        platform.scheduler().runAsync(() -> {
            sessions.tick();
            batcher.flush();
            unlocks.flush();
        });
    }

    /**
     * Queues an unlock to be reported to the API, flushed with the stats. A non-blank
     * {@code username} is cached. Returns {@code false} when the core is not running or
     * the unlock cannot be queued.
     */
    public boolean tryUnlock(UUID playerUuid, String username, String slug) {
        if (!running) return false;
        // The username is cached even if the queue call below refuses the unlock.
        if (username != null && !username.isBlank()) batcher.rememberUsername(playerUuid, username);
        return unlocks.queue(playerUuid, username, slug);
    }

    public boolean isRunning() {
        return running;
    }

    /** Number of aggregated stat keys awaiting the next flush. */
    public int pendingKeyCount() {
        return batcher.pendingKeys();
    }

    public ApiClient api() {
        return api;
    }

    public BrivarixConfig config() {
        return config;
    }

    // --- event entry points (forwarded from the platform wrapper) ---

    public void onBlockPlaced(UUID playerUuid, String username) {
        if (running && config.trackBlocks()) batcher.record(playerUuid, username, "blocks_placed", 1);
    }

    public void onBlockBroken(UUID playerUuid, String username) {
        if (running && config.trackBlocks()) batcher.record(playerUuid, username, "blocks_broken", 1);
    }

    public void onMobKilled(UUID killerUuid, String username) {
        if (running && config.trackMobs()) batcher.record(killerUuid, username, "mobs_killed", 1);
    }

    public void onPlayerDied(UUID playerUuid, String username) {
        if (running && config.trackDeaths()) batcher.record(playerUuid, username, "deaths", 1);
    }

    public void onPlayerJoin(UUID playerUuid, String username) {
        if (!running) return;
        // The name is cached before the session opens so the first recorded stats for this player
        // already carry it.
        batcher.rememberUsername(playerUuid, username);
        sessions.onPlayerJoin(playerUuid);
    }

    public void onPlayerQuit(UUID playerUuid) {
        if (!running) return;
        // Ticking before closing the session credits the time played up to now before the player
        // is removed.
        sessions.tick();
        sessions.onPlayerQuit(playerUuid);
    }

    /** Records a custom stat event type. */
    public void recordCustom(UUID playerUuid, String username, String eventType, long value) {
        if (!running) return;
        batcher.record(playerUuid, username, eventType, value);
    }

    /**
     * Records a complete set of stat totals for one player; see
     * {@link StatBatcher#recordSnapshot(UUID, String, java.util.Map)}.
     */
    public void recordStatSnapshot(UUID playerUuid, String username, Map<String, Long> stats) {
        if (!running) return;
        batcher.recordSnapshot(playerUuid, username, stats);
    }

    /** Records the most recent runtime snapshot for one player, shipped with the next batch. */
    public void recordRuntimeSnapshot(UUID playerUuid, String username, RuntimeSnapshot snapshot) {
        if (!running) return;
        batcher.recordRuntime(playerUuid, username, snapshot);
    }

    /**
     * Asks the backend to verify a player's claim code, on the async scheduler.
     * {@code onComplete} is invoked with the result - never {@code null}; without a
     * token it is invoked immediately with {@code TRANSIENT_ERROR}.
     */
    public void verifyPlayer(UUID playerUuid, String username, String code,
            Consumer<ApiClient.VerifyResult> onComplete) {
        // The callback then runs synchronously on the caller's thread, not on the async scheduler.
        if (!config.hasValidToken()) {
            onComplete.accept(ApiClient.VerifyResult.TRANSIENT_ERROR);
            return;
        }
        platform.scheduler().runAsync(() -> {
            ApiClient.VerifyResult result;
            try {
                result = api.verifyPlayer(playerUuid, username, code);
            } catch (Exception e) {
                log.warn("verifyPlayer: " + e.getMessage());
                result = ApiClient.VerifyResult.TRANSIENT_ERROR;
            }
            // Runs on the async thread; callers touching game state must hop back to the main
            // thread themselves.
            onComplete.accept(result);
        });
    }

    /**
     * Fetches the player's quest board, on the async scheduler.
     * {@code onComplete} is invoked with the board, or empty when the request failed.
     */
    public void fetchQuestBoard(UUID playerUuid, boolean includeWeekly,
            Consumer<Optional<QuestBoard>> onComplete) {
        // There is no token check here, unlike verifyPlayer; a failure from the client comes back
        // as an empty Optional.
        platform.scheduler().runAsync(() -> {
            Optional<QuestBoard> board;
            try {
                board = api.fetchQuestBoard(playerUuid, includeWeekly);
            } catch (Exception e) {
                log.warn("fetchQuestBoard: " + e.getMessage());
                board = Optional.empty();
            }
            onComplete.accept(board);
        });
    }
}
