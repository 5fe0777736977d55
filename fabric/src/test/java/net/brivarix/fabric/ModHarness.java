package net.brivarix.fabric;

import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.brivarix.stubs.backend.BackendServer;
import net.minecraft.server.dedicated.DedicatedServer;

/** Starts the mod the way a server owner does: a config file, then the stand-in server in that folder. */
final class ModHarness {

    /**
     * Every server started here uses this token unless a test passes another; a different token
     * makes the backend refuse the mod's requests.
     */
    static final String TOKEN = "test-token";

    private ModHarness() {}

    /** Writes config/brivarix.json (1 s intervals) under {@code dir} and starts the server there. */
    static DedicatedServer start(Path dir, String apiUrl, String token) throws IOException {
        // The config folder must exist first, because writing the file does not create missing
        // parent folders.
        Files.createDirectories(dir.resolve("config"));
        // One-second intervals let flushes, heartbeats and stat polls land well inside the 10 s
        // wait of await.
        Files.writeString(dir.resolve("config/brivarix.json"), """
                {"apiUrl": "%s", "apiToken": "%s", "flushIntervalSeconds": 1,
                 "heartbeatIntervalSeconds": 1, "statsPollSeconds": 1}""".formatted(apiUrl, token));
        DedicatedServer server = new DedicatedServer(dir);
        server.start();
        return server;
    }

    static String url(BackendServer backend) {
        return "http://127.0.0.1:" + backend.port();
    }

    /** Waits up to 10 s for {@code done}. */
    static void await(String what, BooleanSupplier done) throws InterruptedException {
        // The check runs before each 25 ms sleep, so the test fails only once the deadline has
        // passed with the condition still false.
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(25)) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
        }
    }

    /** The quest events of {@code type} the backend received, oldest first. */
    static List<JsonObject> events(BackendServer backend, String type) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject post : backend.received("events")) {
            for (JsonElement e : post.getAsJsonArray("events")) {
                // Order is post order, then position within each post; events of other types are
                // skipped.
                if (e.getAsJsonObject().get("type").getAsString().equals(type)) out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    /** What {@code player} was shown (system lines and toasts), in order. */
    static List<String> seen(DedicatedServer server, String player) {
        // Only lines with this exact prefix count, so broadcasts and lines for other players are
        // left out.
        String to = "[to " + player + "] ";
        return server.output().stream().filter(l -> l.startsWith(to)).map(l -> l.substring(to.length())).toList();
    }
}
