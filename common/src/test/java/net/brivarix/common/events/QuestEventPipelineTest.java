/*
 * Drives the quest event pipeline end to end against an in-process HTTP server on a loopback port.
 * QuestCore sends through HttpEventApiClient, and a manually stepped scheduler decides when the
 * repeating tasks run, so each test controls timing by calling runAll. The server answers 503
 * until a manifest string is set and the bearer token matches. Otherwise it serves the manifest on
 * GET and records each accepted POST body. This lets the tests check spooling across restarts,
 * manifest retention after a failed refresh, the per-player, per-type rate limiter, and Manifest's
 * glob and predicate matching.
 */
package net.brivarix.common.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.brivarix.common.platform.PluginLogger;
import net.brivarix.common.platform.Scheduler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QuestEventPipelineTest {

    /** Backend stand-in: 503 while {@code manifest} is null, else serves it and stores posted bodies. */
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads it while the test thread changes it
     * between runAll calls.
     */
    private volatile String manifest;
    /**
     * Copy-on-write, so bodies appended from the handler thread can be read safely by assertions
     * on the test thread.
     */
    private final List<JsonObject> posted = new CopyOnWriteArrayList<>();
    private final ManualScheduler scheduler = new ManualScheduler();

    @TempDir Path dir;

    @BeforeEach
    void startBackend() throws IOException {
        // Port 0 lets the OS pick a free port, which newCore reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/v1/plugin/events", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean auth = "Bearer tok".equals(ex.getRequestHeaders().getFirst("Authorization"));
            // An empty out marks failure, either no manifest or a wrong token, and gives a 503.
            // Otherwise GET returns the manifest and any other method gets an empty JSON object.
            String out = manifest == null || !auth ? "" : ex.getRequestMethod().equals("GET") ? manifest : "{}";
            // Only accepted POSTs are recorded, so a post answered with 503 never appears in
            // posted.
            if (!out.isEmpty() && ex.getRequestMethod().equals("POST")) posted.add(JsonParser.parseString(body).getAsJsonObject());
            // A length of -1 tells HttpServer that no response body follows the 503.
            ex.sendResponseHeaders(out.isEmpty() ? 503 : 200, out.isEmpty() ? -1 : out.length());
            ex.getResponseBody().write(out.getBytes(StandardCharsets.UTF_8));
            ex.close();
        });
        server.start();
    }

    @AfterEach
    void stopBackend() {
        server.stop(0);
    }

    private QuestCore newCore() {
        HttpEventApiClient api = new HttpEventApiClient(
                "http://127.0.0.1:" + server.getAddress().getPort(), "tok", "test");
        // Every core shares dir, so a new core reads whatever spool an earlier core left there.
        // The 5000 ms interval never elapses in practice, because ManualScheduler runs tasks only
        // on runAll.
        return new QuestCore(api, scheduler, new QuietLogger(), dir, CoreConfig.withSenderIntervalMs(5000));
    }

    @Test
    void eventsSubmittedWhileBackendIsDownAreSentAfterRestartOnceItIsUp() {
        QuestCore first = newCore();
        first.start();
        UUID player = UUID.randomUUID();
        String id = Event.makeId(UUID.randomUUID(), 0);
        first.submit(new Event(id, player.toString(), "session.end", 1000L,
                new Event.Where(3, 4, "minecraft:overworld", 5, "minecraft:plains"), null,
                Map.of("duration_ms", 61_000L)));
        // The backend still answers 503 here, so the send fails and the event has to stay spooled
        // on disk for the next core.
        scheduler.runAll();
        first.stop();
        assertTrue(posted.isEmpty());

        // Setting a manifest makes the server accept requests, so the second core must find and
        // send the event the first core spooled.
        manifest = "{}";
        QuestCore second = newCore();
        second.start();
        scheduler.runAll();
        assertEquals(1, posted.size());
        JsonObject ev = posted.get(0).getAsJsonArray("events").get(0).getAsJsonObject();
        assertEquals(id, ev.get("id").getAsString());
        assertEquals(player.toString(), ev.get("player_uuid").getAsString());
        assertEquals("minecraft:plains", ev.getAsJsonObject("where").get("biome").getAsString());
        // Comparing the raw JSON text shows the value went out as the integer 61000, not in a
        // decimal form.
        assertEquals("61000", ev.getAsJsonObject("payload").get("duration_ms").toString());
        second.stop();

        // Accepted events left the spool: a third start has nothing to send.
        newCore().start();
        // The third core finds its spool empty, so posted stays at one.
        scheduler.runAll();
        assertEquals(1, posted.size());
    }

    @Test
    void manifestGatesNothingUntilFetchedAndSurvivesAFailedRefresh() {
        QuestCore core = newCore();
        core.start();
        scheduler.runAll();
        // Before any manifest has been fetched, the core's manifest emits no event type and has no
        // sensors.
        assertFalse(core.manifest().emitsEvent("block.mine"));
        assertNull(core.manifest().sensors());

        manifest = "{\"version\":\"7\",\"events\":[\"block.mine\"],\"sensors\":{\"hold_items\":"
                + "[{\"item\":\"minecraft:diamond\",\"min_count\":3}],\"y_bands\":[{\"band\":\"deep\",\"hi\":0}]}}";
        // This run fetches the version 7 manifest. The next run, with manifest null, gets a 503
        // and must leave the fetched manifest in place.
        scheduler.runAll();
        manifest = null;
        scheduler.runAll();
        Manifest m = core.manifest();
        assertTrue(m.emitsEvent("block.mine"));
        assertFalse(m.emitsEvent("entity.kill"));
        assertEquals(3, m.sensors().holdItems().get(0).minCount());
        // The y band gave only hi, so lo stays null while hi is zero.
        assertNull(m.sensors().yBands().get(0).lo());
        assertEquals(0, m.sensors().yBands().get(0).hi());
    }

    @Test
    void rateLimiterRefusesPastTheBurstAndAdmitsAfterRefill() throws InterruptedException {
        EventRateLimiter limiter = new EventRateLimiter(new QuietLogger());
        UUID a = UUID.randomUUID();
        int burst = QuestEventTypes.VolumeClass.MILESTONE.burst;
        // The loop spends exactly burst tokens for raid.win, so the next call for the same player
        // and type must be refused.
        for (int i = 0; i < burst; i++) assertTrue(limiter.tryAcquire(a, "raid.win"));
        assertFalse(limiter.tryAcquire(a, "raid.win"));
        // Buckets are per player and per type.
        assertTrue(limiter.tryAcquire(UUID.randomUUID(), "raid.win"));
        assertTrue(limiter.tryAcquire(a, "player.sleep"));
        // At five tokens a second, one token takes 200 ms, so 300 ms leaves a margin for at least
        // one to return.
        Thread.sleep(300); // MILESTONE refills 5 tokens a second
        assertTrue(limiter.tryAcquire(a, "raid.win"));
    }

    @Test
    void manifestPredicatesAndGlobs() {
        // The block_types list mixes exact ids with patterns in which * stands for any run of
        // characters: oak_*, *_ore, *_wool and a*a.
        Manifest m = HttpEventApiClient.GSON.fromJson("{\"block_types\":[\"minecraft:stone\",\"minecraft:oak_*\","
                + "\"*_ore\",\"minecraft:*_wool\",\"a*a\"],\"event_predicates\":{"
                + "\"block.mine\":{\"block_types\":[\"*_ore\"],\"biomes\":[\"minecraft:desert\"]},"
                + "\"entity.kill\":{\"species\":[\"zombie\"],\"unfiltered\":true}}}", Manifest.class);
        assertTrue(m.gatesBlock("minecraft:stone"));
        assertTrue(m.gatesBlock("minecraft:oak_log"));
        assertTrue(m.gatesBlock("minecraft:deepslate_iron_ore"));
        assertTrue(m.gatesBlock("minecraft:red_wool"));
        // red_carpet matches no pattern, and stone_slab only shares a prefix with the exact entry
        // stone, so neither is gated.
        assertFalse(m.gatesBlock("minecraft:red_carpet"));
        assertFalse(m.gatesBlock("minecraft:stone_slab"));
        // The single character a does not match a*a, so the pattern's two literal ends cannot
        // share one character.
        assertFalse(m.gatesBlock("a"));
        // block.mine has its own predicate: the block must match *_ore and the biome must be
        // desert, and both conditions must hold.
        assertTrue(m.passesPredicate("block.mine", "minecraft:gold_ore", null, null, "minecraft:desert"));
        assertFalse(m.passesPredicate("block.mine", "minecraft:gold_ore", null, null, "minecraft:plains"));
        // stone is on the global block list but fails block.mine's *_ore filter.
        assertFalse(m.passesPredicate("block.mine", "minecraft:stone", null, null, null));
        // The entity.kill predicate is marked unfiltered, and a skeleton passes even though its
        // species list names only zombie.
        assertTrue(m.passesPredicate("entity.kill", null, "skeleton", null, null));
        // block.place has no predicate entry, so it passes.
        assertTrue(m.passesPredicate("block.place", "minecraft:dirt", null, null, null));

        // Absent lists and map: nothing is emitted or gated, every predicate passes.
        Manifest nulls = HttpEventApiClient.GSON.fromJson("{}", Manifest.class);
        assertFalse(nulls.emitsEvent("block.mine"));
        assertFalse(nulls.gatesSpecies("zombie"));
        assertTrue(nulls.passesPredicate("block.mine", "minecraft:stone", "zombie", "shear", "x"));
        assertTrue(nulls.eventSet().isEmpty());
    }

    /** Runs repeating tasks only when the test says so. */
    private static final class ManualScheduler implements Scheduler {
        private final List<Runnable> tasks = new CopyOnWriteArrayList<>();

        @Override
        public Cancellable repeatAsync(long initialDelayMs, long periodMs, Runnable task) {
            tasks.add(task);
            return () -> tasks.remove(task);
        }

        @Override
        public void runAsync(Runnable task) {
            // Async work runs inline on the caller, so its effects are visible as soon as runAll
            // returns.
            task.run();
        }

        void runAll() {
            // Iterates over a snapshot, so a task may cancel itself or register new tasks while
            // the loop runs.
            new ArrayList<>(tasks).forEach(Runnable::run);
        }
    }

    /**
     * Discards all log output.
     */
    private static final class QuietLogger implements PluginLogger {
        public void info(String message) {}
        public void warn(String message) {}
        public void warn(String message, Throwable t) {}
        public void error(String message, Throwable t) {}
        public void debug(String message) {}
    }
}
