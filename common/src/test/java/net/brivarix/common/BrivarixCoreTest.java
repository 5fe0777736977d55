/*
 * Drives BrivarixCore and ApiClient end to end against an in-process HTTP server that records each
 * request's path, Authorization header and parsed JSON body, and answers with the status in the
 * status field and no body. FakePlatform keeps the tasks passed to repeatAsync instead of running
 * them, so a test triggers a flush or heartbeat by running an entry of repeating by hand, while
 * runAsync runs its task at once on the calling thread. Its logger records warnings and turns any
 * error log into an AssertionError, so an unexpected error fails the test. Distances come from a
 * per-player map, with -1 for a player not in it.
 */
package net.brivarix.common;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.brivarix.common.api.ApiClient;
import net.brivarix.common.api.RuntimeSnapshot;
import net.brivarix.common.api.StatEvent;
import net.brivarix.common.config.BrivarixConfig;
import net.brivarix.common.platform.PlatformAdapter;
import net.brivarix.common.platform.PlatformInfo;
import net.brivarix.common.platform.PluginLogger;
import net.brivarix.common.platform.Scheduler;
import net.brivarix.common.platform.ServerHealth;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BrivarixCoreTest {
    static final UUID ALEX = UUID.fromString("00000000-0000-0000-0000-00000000000a");

    /**
     * body is null when the request had none and the parsed JSON object otherwise.
     */
    record Req(String path, String auth, JsonObject body) {}

    HttpServer server;
    final List<Req> requests = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the server's handler thread reads what the test thread sets between calls.
     */
    volatile int status = 200;

    @BeforeEach
    void startBackend() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Only the path is recorded, so the query string is not checked in these tests.
            requests.add(new Req(ex.getRequestURI().getPath(), ex.getRequestHeaders().getFirst("Authorization"),
                    body.isEmpty() ? null : JsonParser.parseString(body).getAsJsonObject()));
            // A length of -1 means every response has an empty body, whatever the status.
            ex.sendResponseHeaders(status, -1);
            ex.close();
        });
        server.start();
    }

    @AfterEach
    void stopBackend() {
        server.stop(0);
    }

    /**
     * Only the token and the two tracking flags vary between tests; the 2 in fourth place is the
     * batch size that the first test's assertion message relies on.
     */
    BrivarixConfig config(String token, boolean trackTime, boolean trackDistance) {
        return new BrivarixConfig("http://127.0.0.1:" + server.getAddress().getPort(), token,
                Duration.ofSeconds(30), 2, true, false, true, trackTime, trackDistance, false,
                Duration.ofSeconds(10), Duration.ofSeconds(5), true, false);
    }

    /**
     * Exact path equality, unlike the prefix matching in the other test class.
     */
    List<Req> posted(String path) {
        return requests.stream().filter(r -> r.path().equals(path)).toList();
    }

    static final class FakePlatform implements PlatformAdapter {
        final BrivarixConfig config;
        /**
         * Tasks in the order they were scheduled; tests rely on index 0 being the stats flush and
         * index 1 the heartbeat.
         */
        final List<Runnable> repeating = new ArrayList<>();
        final List<String> warnings = new ArrayList<>();
        /**
         * Also serves as the online set, since onlinePlayerUuids returns this map's key view.
         */
        final Map<UUID, Long> distance = new ConcurrentHashMap<>();

        FakePlatform(BrivarixConfig config) { this.config = config; }

        @Override public PlatformInfo info() { return new PlatformInfo(PlatformInfo.Kind.FABRIC, "test", "1.21"); }
        @Override public PluginLogger logger() {
            return new PluginLogger() {
                @Override public void info(String m) {}
                @Override public void warn(String m) { warnings.add(m); }
                @Override public void warn(String m, Throwable t) { warnings.add(m); }
                // Throwing here makes any error the core logs fail the running test.
                @Override public void error(String m, Throwable t) { throw new AssertionError(m, t); }
                @Override public void debug(String m) {}
            };
        }
        @Override public Scheduler scheduler() {
            return new Scheduler() {
                @Override public Cancellable repeatAsync(long delayMs, long periodMs, Runnable task) {
                    repeating.add(task);
                    // Cancelling does nothing, because the task is never run on a timer.
                    return () -> {};
                }
                // Running inline means async work has finished before the next statement of the
                // test.
                @Override public void runAsync(Runnable task) { task.run(); }
            };
        }
        @Override public BrivarixConfig config() { return config; }
        @Override public Set<UUID> onlinePlayerUuids() { return distance.keySet(); }
        /**
         * A player not in the map has an unknown distance, -1, which the session tracker credits
         * nothing for.
         */
        @Override public long distanceWalkedCm(UUID uuid) { return distance.getOrDefault(uuid, -1L); }
        @Override public ServerHealth serverHealth() {
            // Fixed health with one player pinging at 42 ms, which the heartbeat test checks.
            return new ServerHealth(20, 19.9, 19.5, 19.0, 12.5, List.of(new ServerHealth.PlayerPing(ALEX, "Alex", 42)));
        }
        /**
         * Any UUID other than ALEX counts as offline and has no name.
         */
        @Override public String usernameOf(UUID uuid) { return uuid.equals(ALEX) ? "Alex" : null; }
    }

    /**
     * Builds a snapshot whose only checked fields are the player UUID and the single speed effect.
     */
    static RuntimeSnapshot runtime(UUID uuid) {
        return new RuntimeSnapshot(uuid, 1L, "minecraft:overworld", "minecraft:plains", 1, 64, 2, 0f, 0f,
                3, 40, 0.5f, 20f, 20f, 20, 5f, 0, "survival", false, false, false, false, false, false,
                false, 100L, 6000L, 6000L, "clear", List.of(new RuntimeSnapshot.ActiveEffect("minecraft:speed", 1, 200, false, true)),
                List.of(), -1, null, null, null, null);
    }

    @Test
    void flushPostsAggregatedStatsInBatchesWithPlayersSnapshotsAndUnlocks() {
        FakePlatform platform = new FakePlatform(config("tok", true, true));
        BrivarixCore core = new BrivarixCore(platform);
        core.start();
        core.onPlayerJoin(ALEX, "Alex");
        core.onBlockPlaced(ALEX, "Alex");
        core.onBlockPlaced(ALEX, "Alex");
        core.onBlockBroken(ALEX, "Alex");
        core.recordCustom(ALEX, "Alex", "fish_caught", 5);
        core.recordStatSnapshot(ALEX, "Alex", Map.of("minecraft:jump", 7L));
        core.recordRuntimeSnapshot(ALEX, "Alex", runtime(ALEX));
        // The first unlock of a slug succeeds; a repeat of the same slug and a blank slug are both
        // refused.
        assertTrue(core.tryUnlock(ALEX, "Alex", "skybridger"));
        assertFalse(core.tryUnlock(ALEX, "Alex", "skybridger"));
        assertFalse(core.tryUnlock(ALEX, "Alex", " "));
        // Three keys: the two placements merge into one blocks_placed key, plus blocks_broken and
        // fish_caught; the snapshots and the unlock add no keys.
        assertEquals(3, core.pendingKeyCount());

        platform.repeating.get(0).run();

        List<Req> stats = posted("/api/v1/plugin/stats");
        // With a batch size of 2, the three keys go out as a batch of 2 followed by a batch of 1.
        assertEquals(2, stats.size(), "3 keys with maxBatchSize 2 go out as two batches");
        JsonObject first = stats.get(0).body();
        assertEquals("Bearer tok", stats.get(0).auth());
        assertEquals("Alex", first.getAsJsonArray("players").get(0).getAsJsonObject().get("username").getAsString());
        JsonArray events = first.getAsJsonArray("events");
        assertEquals(2, events.size());
        assertEquals("blocks_placed", events.get(0).getAsJsonObject().get("event_type").getAsString());
        assertEquals(2, events.get(0).getAsJsonObject().get("value").getAsLong());
        // The stat and runtime snapshots go only with the first batch; the second has none.
        assertEquals(7, first.getAsJsonArray("stat_snapshots").get(0).getAsJsonObject()
                .getAsJsonObject("stats").get("minecraft:jump").getAsLong());
        JsonObject rt = first.getAsJsonArray("runtime_snapshots").get(0).getAsJsonObject();
        assertEquals(ALEX.toString(), rt.get("player_uuid").getAsString());
        assertEquals("minecraft:speed", rt.getAsJsonArray("effects").get(0).getAsJsonObject().get("id").getAsString());
        JsonObject second = stats.get(1).body();
        assertEquals(5, second.getAsJsonArray("events").get(0).getAsJsonObject().get("value").getAsLong());
        assertEquals(0, second.getAsJsonArray("stat_snapshots").size());

        List<Req> unlocks = posted("/api/v1/plugin/advancements/unlock");
        assertEquals(1, unlocks.size());
        assertEquals("skybridger", unlocks.get(0).body().getAsJsonArray("unlocks").get(0).getAsJsonObject()
                .get("slug").getAsString());
        // A successful flush leaves nothing pending.
        assertEquals(0, core.pendingKeyCount());

        // nothing pending: the next cycle sends nothing
        platform.repeating.get(0).run();
        // Two stats batches plus one unlock post; the second flush adds no request.
        assertEquals(3, requests.size());
    }

    @Test
    void clientErrorsAreNotRetriedButServerErrorsAreTriedThreeTimes() {
        FakePlatform platform = new FakePlatform(config("tok", true, true));
        ApiClient api = new ApiClient(platform.config(), platform.logger());
        List<StatEvent> events = List.of(new StatEvent(ALEX, "deaths", 1, 1L));
        List<ApiClient.PlayerIdentity> players = List.of(new ApiClient.PlayerIdentity(ALEX, "Alex"));
        // Client errors 401, 403 and 400 are sent once, and 503 is sent three times, each ending
        // in false.
        for (int code : new int[] {401, 403, 400, 503}) {
            requests.clear();
            status = code;
            assertFalse(api.sendBatch(events, players, null, null));
            assertEquals(code == 503 ? 3 : 1, requests.size(), "HTTP " + code);
        }
        status = 200;
        assertTrue(api.sendBatch(events, players, null, null));
    }

    @Test
    void sessionTickCreditsPlayTimeAndDistanceHonouringTrackFlags() throws Exception {
        FakePlatform timeOnly = new FakePlatform(config("tok", true, false));
        FakePlatform distanceOnly = new FakePlatform(config("tok", false, true));
        // Set before join, so join records 1000 as the distance baseline.
        timeOnly.distance.put(ALEX, 1000L);
        distanceOnly.distance.put(ALEX, 1000L);
        BrivarixCore a = new BrivarixCore(timeOnly);
        BrivarixCore b = new BrivarixCore(distanceOnly);
        a.start();
        b.start();
        a.onPlayerJoin(ALEX, "Alex");
        b.onPlayerJoin(ALEX, "Alex");
        // After join, so the next tick credits 1600 - 1000 = 600 cm.
        timeOnly.distance.put(ALEX, 1600L);
        distanceOnly.distance.put(ALEX, 1600L);
        // Sleeping over a second ensures at least one whole second has elapsed to credit.
        Thread.sleep(1100);

        timeOnly.repeating.get(0).run();
        JsonArray events = posted("/api/v1/plugin/stats").get(0).body().getAsJsonArray("events");
        assertEquals(1, events.size());
        assertEquals("time_played", events.get(0).getAsJsonObject().get("event_type").getAsString());
        // Only a lower bound, since scheduling can stretch the elapsed time past one second.
        assertTrue(events.get(0).getAsJsonObject().get("value").getAsLong() >= 1);

        requests.clear();
        distanceOnly.repeating.get(0).run();
        events = posted("/api/v1/plugin/stats").get(0).body().getAsJsonArray("events");
        assertEquals(1, events.size());
        assertEquals("distance_walked", events.get(0).getAsJsonObject().get("event_type").getAsString());
        assertEquals(600, events.get(0).getAsJsonObject().get("value").getAsLong());

        // an unknown distance (-1) credits nothing
        requests.clear();
        // Unknown distance with time tracking off leaves no keys pending, so the flush posts
        // nothing.
        distanceOnly.distance.put(ALEX, -1L);
        distanceOnly.repeating.get(0).run();
        assertTrue(requests.isEmpty());
    }

    @Test
    void eventsCountOnlyWhileRunningAndOnlyForTrackedKinds() {
        // An empty token keeps start from running, with one warning and no scheduled tasks.
        FakePlatform tokenless = new FakePlatform(config("", true, true));
        BrivarixCore idle = new BrivarixCore(tokenless);
        idle.start();
        assertFalse(idle.isRunning());
        assertTrue(tokenless.repeating.isEmpty(), "no token: nothing scheduled");
        assertEquals(1, tokenless.warnings.size());
        idle.onBlockPlaced(ALEX, "Alex");
        idle.recordCustom(ALEX, "Alex", "x", 1);
        assertEquals(0, idle.pendingKeyCount());

        BrivarixCore core = new BrivarixCore(new FakePlatform(config("tok", true, true)));
        // Events before start are dropped.
        core.onBlockPlaced(ALEX, "Alex");
        assertEquals(0, core.pendingKeyCount(), "not started yet");
        core.start();
        // Not counted because mob tracking is off in this config.
        core.onMobKilled(ALEX, "Alex"); // trackMobs is off
        assertEquals(0, core.pendingKeyCount());
        core.onBlockPlaced(ALEX, "Alex");
        core.onPlayerDied(ALEX, "Alex");
        core.recordCustom(ALEX, "Alex", "fish_caught", 2);
        assertEquals(3, core.pendingKeyCount());
        // stop flushes the three pending keys, and events after it are ignored.
        core.stop();
        assertEquals(0, core.pendingKeyCount(), "stop flushes");
        core.onBlockPlaced(ALEX, "Alex");
        assertEquals(0, core.pendingKeyCount());
    }

    @Test
    void heartbeatCarriesPlayersMemoryAndDatapackVersion() {
        FakePlatform platform = new FakePlatform(config("tok", true, true));
        BrivarixCore core = new BrivarixCore(platform);
        core.start();
        // Set after start; the heartbeat reads it when it runs.
        core.setDatapackVersion("abc123");
        platform.repeating.get(1).run();

        JsonObject hb = posted("/api/v1/plugin/heartbeat").get(0).body();
        // The distance map is empty here, so the one online player counted matches the single ping
        // entry from serverHealth.
        assertEquals(1, hb.get("players_online").getAsInt());
        JsonObject p = hb.getAsJsonArray("players").get(0).getAsJsonObject();
        assertEquals("Alex", p.get("name").getAsString());
        assertEquals(42, p.get("ping_ms").getAsInt());
        // Memory is checked only as positive and not above the maximum, since it depends on the
        // JVM running the test.
        assertTrue(hb.get("mem_used_mb").getAsInt() > 0);
        assertTrue(hb.get("mem_max_mb").getAsInt() >= hb.get("mem_used_mb").getAsInt());
        assertEquals("abc123", hb.get("datapack_version").getAsString());
        // The lower-cased FABRIC kind from info().
        assertEquals("fabric", hb.get("platform").getAsString());
        assertTrue(hb.get("plugin_version").getAsString().matches("\\d+\\.\\d+\\.\\d+.*"));
    }
}
