/*
 * These tests boot a DedicatedServer in a JUnit temp folder and drive it with console lines, then
 * check what it left behind: the config file, captured stderr, the lines a player saw, server
 * output and the world's datapack folder. Most tests start a BackendServer on a loopback port,
 * where 0 picks a free one, and point the mod at it through ModHarness with a token. The backend
 * records every request, so the tests can assert on what the mod sent. The datapack test starts
 * the server three times on the same folder, so the pack on disk carries over from one start to
 * the next.
 */
package net.brivarix.fabric;

import static net.brivarix.fabric.ModHarness.TOKEN;
import static net.brivarix.fabric.ModHarness.await;
import static net.brivarix.fabric.ModHarness.seen;
import static net.brivarix.fabric.ModHarness.url;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import net.brivarix.common.config.BrivarixConfig;
import net.brivarix.common.datapack.DatapackWriter;
import net.brivarix.stubs.backend.BackendServer;
import net.minecraft.resources.Identifier;
import net.minecraft.server.dedicated.DedicatedServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts of the mod: first start without a token, the datapack across restarts, and a refused token. */
class StartAndDatapackTest {

    /** Job 1: the first start writes the config template; without a token only /blw is live. */
    @Test
    void firstStartWritesConfigAndWithoutTokenOnlyBlwRuns(@TempDir Path dir) throws Exception {
        // The real stderr is kept so it can be restored in finally. The mod's warnings go into log
        // through an autoflushing stream, so nothing is lost before the log is read.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        // The server is built without ModHarness and with no config file, so the mod writes its
        // own template, and that template's apiToken is empty.
        DedicatedServer server = new DedicatedServer(dir);
        try {
            server.start();
            server.console("join Ann");
            server.console("as Ann blw");
            server.console("blw status");
        } finally {
            server.stop();
            System.setErr(err);
        }
        // The file is read only after stop, from the template the first start wrote.
        JsonObject cfg = JsonParser.parseString(Files.readString(dir.resolve("config/brivarix.json"))).getAsJsonObject();
        assertEquals("", cfg.get("apiToken").getAsString());
        assertEquals(30, cfg.get("flushIntervalSeconds").getAsInt());
        // The second argument is the failure message, so the captured stderr is printed when the
        // check fails.
        assertTrue(log.toString().contains("no API token set"), log.toString());
        assertEquals(List.of("questhub.example — /blw quests [weekly] · /blw verify <code>"), seen(server, "Ann"));
        assertTrue(server.output().contains("  Running: no"));
        // No datapack folder exists because nothing was fetched without a token.
        assertFalse(Files.exists(dir.resolve("world/datapacks/blw")));
    }

    /** FabricConfigLoader: unset intervals and batch size fall back, a blank URL gives the default, an empty or malformed file all defaults. */
    @Test
    void configLoaderFallsBackOnUnsetValues(@TempDir Path dir) throws Exception {
        // The file is written before start, so the mod finds these values instead of writing its
        // template.
        Path file = dir.resolve("config/brivarix.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, """
                {"apiUrl": " ", "flushIntervalSeconds": 0, "heartbeatIntervalSeconds": -4,
                 "statsPollSeconds": 2, "maxBatchSize": -1}""");
        DedicatedServer server = new DedicatedServer(dir);
        server.start();
        server.stop();
        // loadOrCreate takes no path. It is called after a server ran on dir and is expected to
        // read the file written above.
        BrivarixConfig cfg = FabricConfigLoader.loadOrCreate();
        // In the file above, the blank apiUrl gives the default, flush 0 becomes 30, heartbeat -4
        // becomes 10, stats poll 2 is kept and maxBatchSize -1 becomes 500.
        assertEquals("https://api.portal.example", cfg.apiBaseUrl());
        assertEquals(Duration.ofSeconds(30), cfg.flushInterval());
        assertEquals(Duration.ofSeconds(10), cfg.heartbeatInterval());
        assertEquals(Duration.ofSeconds(2), cfg.statsPollInterval());
        assertEquals(500, cfg.maxBatchSize());
        // An empty file gives all defaults, so the stats poll is 5, and the loader does not
        // rewrite the file.
        Files.writeString(file, "");
        assertEquals(Duration.ofSeconds(5), FabricConfigLoader.loadOrCreate().statsPollInterval());
        assertEquals("", Files.readString(file));
        // The doubled comma makes the JSON malformed, so defaults come back and the token "abc" is
        // ignored.
        Files.writeString(file, "{\"apiToken\": \"abc\",, }");
        assertEquals("", FabricConfigLoader.loadOrCreate().apiToken());
    }

    /** Job 7: a backend that refuses the request gives the "try again" answer. */
    @Test
    void verifyAnswersTryAgainWhenTheBackendRefuses(@TempDir Path dir) throws Exception {
        // The backend accepts only TOKEN while the mod sends "not-" + TOKEN, so every request gets
        // 401. The code 123456 is valid, so the refusal comes from the token alone.
        BackendServer backend = BackendServer.start(0, TOKEN, "123456");
        DedicatedServer server = ModHarness.start(dir, url(backend), "not-" + TOKEN);
        try {
            server.console("join Tom");
            server.console("as Tom blw verify 123456");
            assertNotNull(server.awaitLine("[to Tom] ! Couldn't reach questhub.example right now. Try again in a minute.", 5000));
        } finally {
            server.stop();
            backend.stop();
        }
    }

    /** Job 15: installed and reloaded on the first start, kept on a 304 and while the backend is down. */
    @Test
    void datapackInstalledThenKeptOn304AndWhenUnavailable(@TempDir Path dir) throws Exception {
        BackendServer backend = BackendServer.start(0, TOKEN);
        Path pack = dir.resolve("world/datapacks/blw");
        DedicatedServer server = ModHarness.start(dir, url(backend), TOKEN);
        server.stop();
        // The stamp starts with "api-". The datapack request sends the version without those four
        // characters, which is why substring(4) is compared below.
        String stamp = DatapackWriter.readStamp(pack);
        assertTrue(stamp.startsWith("api-"), stamp);
        assertTrue(Files.exists(pack.resolve("data/blw/advancement/first_steps.json")));
        assertTrue(server.output().contains("Reloaded packs [vanilla, file/blw]: 1 advancements"));
        assertNotNull(server.getAdvancements().get(Identifier.parse("blw:first_steps")));

        // On this second start the stored version matches the backend's hash, so the backend
        // answers 304. In get(1), index 1 is this start's request, and index 0 is the first
        // start's request.
        server = ModHarness.start(dir, url(backend), TOKEN);
        awaitHeartbeat(backend, stamp);
        server.stop();
        assertEquals(stamp.substring(4), backend.received("datapack").get(1).get("version").getAsString());

        // The port is kept so the new backend comes back at the address the mod was given.
        int port = backend.port();
        backend.stop();
        // The server starts while the backend is down, so the fetch fails and the pack on disk
        // must survive.
        server = ModHarness.start(dir, url(backend), TOKEN);
        // Back up after the start: the heartbeat reports the pack kept on disk.
        backend = BackendServer.start(port, TOKEN);
        try {
            awaitHeartbeat(backend, stamp);
            assertEquals(stamp, DatapackWriter.readStamp(pack));
            // The new backend instance has a fresh record, so this shows that no datapack request
            // reached it after the restart.
            assertTrue(backend.received("datapack").isEmpty());
        } finally {
            server.stop();
            backend.stop();
        }
    }

    /**
     * This polls through ModHarness.await until some recorded heartbeat carries datapack_version.
     * Unlike the datapack request, the heartbeat sends the full stamp, including "api-".
     */
    private static void awaitHeartbeat(BackendServer backend, String datapackVersion) throws InterruptedException {
        await("a heartbeat with " + datapackVersion, () -> backend.received("heartbeat").stream()
                .anyMatch(h -> h.get("datapack_version").getAsString().equals(datapackVersion)));
    }
}
