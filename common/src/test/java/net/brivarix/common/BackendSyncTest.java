/*
 * Runs the advancement, quest and whitelist pollers and the datapack fetch against an in-process
 * HTTP server that answers each path from the replies map and records every request it gets. Each
 * test puts canned replies in the map, drives a poller or an ApiClient call, then checks what was
 * delivered and which requests went out, matching the recorded request text by prefix. A new
 * server on a free port and a new ApiClient aimed at it are made before each test, and the server
 * is stopped after it, so tests share no replies or requests.
 */
package net.brivarix.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.brivarix.common.advancements.AdvancementUnlock;
import net.brivarix.common.advancements.AdvancementUnlockPoller;
import net.brivarix.common.api.ApiClient;
import net.brivarix.common.config.BrivarixConfig;
import net.brivarix.common.datapack.DatapackFetch;
import net.brivarix.common.datapack.DatapackHash;
import net.brivarix.common.datapack.DatapackManifest;
import net.brivarix.common.platform.PluginLogger;
import net.brivarix.common.quests.QuestCompletion;
import net.brivarix.common.quests.QuestCompletionPoller;
import net.brivarix.common.whitelist.WhitelistAction;
import net.brivarix.common.whitelist.WhitelistPoller;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Pollers and the datapack fetch against a local stand-in of the backend. */
class BackendSyncTest {
    /**
     * The one player in every reply and assertion; its string form is spliced into JSON text, so
     * expected request bodies must be built from it the same way.
     */
    static final UUID P = UUID.fromString("00000000-0000-0000-0000-00000000000a");
    /**
     * Discards every message, so failures surface only through assertions.
     */
    static final PluginLogger LOG = new PluginLogger() {
        public void info(String m) { }
        public void warn(String m) { }
        public void warn(String m, Throwable t) { }
        public void error(String m, Throwable t) { }
        public void debug(String m) { }
    };

    /** Reply per path: "status body". */
    final Map<String, String> replies = new ConcurrentHashMap<>();
    /** Each request as "path?query body". */
    final List<String> requests = new CopyOnWriteArrayList<>();
    HttpServer server;
    ApiClient api;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the config URL is
        // built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The request URI keeps its query string, so each entry reads "path?query body" and a
            // prefix match can check query and body together.
            requests.add(ex.getRequestURI() + " " + body);
            // Replies are looked up by path alone, without the query, and unknown paths get 200
            // with an empty JSON object; the split limit of 2 keeps spaces inside the body, and
            // "304 " splits into "304" and an empty body.
            String[] reply = replies.getOrDefault(ex.getRequestURI().getPath(), "200 {}").split(" ", 2);
            byte[] out = reply[1].getBytes(StandardCharsets.UTF_8);
            int status = Integer.parseInt(reply[0]);
            // A length of -1 sends no body, as a 304 requires; other statuses announce the exact
            // byte count written next.
            ex.sendResponseHeaders(status, status == 304 ? -1 : out.length);
            if (status != 304) ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        api = new ApiClient(new BrivarixConfig("http://127.0.0.1:" + server.getAddress().getPort(), "tok",
                Duration.ofSeconds(30), 500, true, true, true, true, true, false,
                Duration.ofSeconds(10), Duration.ofSeconds(5), true, false), LOG);
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    /**
     * Because the body follows the URI in each entry, passing path plus expected body counts how
     * many times that exact payload was sent.
     */
    private long count(String path) {
        return requests.stream().filter(r -> r.startsWith(path)).count();
    }

    @Test
    void unlockPollerDeliversOnceAcksAndDeliversAgainAfterForget() {
        replies.put("/api/v1/plugin/advancements/unshown", "200 {\"unlocks\":[{\"player_uuid\":\"" + P
                + "\",\"slug\":\"skybridger\",\"name\":\"Skybridger\",\"hidden_mode\":\"full\"}]}");
        List<AdvancementUnlock> got = new ArrayList<>();
        // An empty online list makes poll return before any request, which the next assertion
        // checks.
        new AdvancementUnlockPoller(api, List::of, got::add, LOG).poll();
        assertTrue(requests.isEmpty(), "nobody online: no request");

        AdvancementUnlockPoller poller = new AdvancementUnlockPoller(api, () -> List.of(P), got::add, LOG);
        poller.poll();
        // The second poll gets the same unlock back, but the remembered set already holds it, so
        // it is not delivered again.
        poller.poll();
        assertEquals(1, got.size());
        assertTrue(got.get(0).isFullyHidden() && got.get(0).isDiscovery());
        assertTrue(requests.contains("/api/v1/plugin/advancements/shown {\"shown\":[{\"player_uuid\":\""
                + P + "\",\"slug\":\"skybridger\"}]}"), requests.toString());
        // Forgetting drops the remembered set for this player, so the same unlock is delivered
        // once more on the next poll.
        poller.forget(P);
        poller.poll();
        assertEquals(2, got.size());
    }

    @Test
    void questPollerDeliversOnceAcksAndDeliversAgainAfterForget() {
        replies.put("/api/v1/plugin/quests/completions", "200 {\"completions\":[{\"player_uuid\":\"" + P
                + "\",\"quest_id\":7,\"period_start\":\"2024-05-06\",\"slug\":\"miner\",\"type\":\"daily\"}]}");
        List<QuestCompletion> got = new ArrayList<>();
        QuestCompletionPoller poller = new QuestCompletionPoller(api, () -> List.of(P), got::add, LOG);
        poller.poll();
        // Both polls ack the completion, the second time although it was not redelivered, so the
        // seen payload is counted twice below.
        poller.poll();
        assertEquals(List.of("miner"), got.stream().map(QuestCompletion::slug).toList());
        assertEquals(2, count("/api/v1/plugin/quests/seen {\"items\":[{\"player_uuid\":\"" + P
                + "\",\"quest_id\":7,\"period_start\":\"2024-05-06\"}]}"));
        poller.forget(P);
        // After forget the completion is delivered again, giving two entries in got.
        poller.poll();
        assertEquals(2, got.size());
    }

    @Test
    void whitelistPollerAppliesAddAndRemoveAndAcks() {
        replies.put("/api/v1/plugin/whitelist/pending", "200 {\"actions\":["
                + "{\"id\":\"a1\",\"player_uuid\":\"" + P + "\",\"username\":\"Alex\",\"action\":\"add\"},"
                + "{\"id\":\"a2\",\"player_uuid\":\"" + P + "\",\"username\":\"Alex\",\"action\":\"remove\"}]}");
        List<WhitelistAction> applied = new ArrayList<>();
        // The recording applier never throws, so both ids are applied and acked together in one
        // request.
        new WhitelistPoller(api, applied::add, LOG).poll();
        assertEquals(List.of("add", "remove"), applied.stream().map(WhitelistAction::action).toList());
        assertEquals(1, count("/api/v1/plugin/whitelist/ack {\"ids\":[\"a1\",\"a2\"]}"));
    }

    @Test
    void fetchDatapackChecksTheContentHash() {
        List<DatapackManifest.DatapackFile> files = List.of(
                new DatapackManifest.DatapackFile("data/blw/a.json", "{}"),
                new DatapackManifest.DatapackFile("pack.mcmeta", "{\"pack\":{}}"));
        // The expected version is the hash of the two files; the manifest's own version is null
        // here.
        String hash = DatapackHash.of(new DatapackManifest(null, files));
        // Served in the other order: the hash is over the files in path order.
        String wireFiles = "[{\"path\":\"pack.mcmeta\",\"content\":\"{\\\"pack\\\":{}}\"},"
                + "{\"path\":\"data/blw/a.json\",\"content\":\"{}\"}]";
        String path = "/api/v1/plugin/datapack";

        replies.put(path, "200 {\"version\":\"" + hash + "\",\"files\":" + wireFiles + "}");
        // Both the current version and the game version go out as query parameters, checked in the
        // recorded request below.
        DatapackFetch fetch = api.fetchDatapack("old", "1.21.5");
        assertEquals(DatapackFetch.Status.UPDATED, fetch.status());
        assertEquals(hash, fetch.manifest().version());
        assertEquals(2, fetch.manifest().files().size());
        // The trailing space in the prefix marks the end of the URI, so the query must hold
        // exactly these two parameters in this order.
        assertTrue(requests.get(0).startsWith(path + "?mc_version=1.21.5&version=old "), requests.get(0));

        // Same files, but a version that is not their hash, so the fetch reports UNAVAILABLE.
        replies.put(path, "200 {\"version\":\"deadbeef\",\"files\":" + wireFiles + "}");
        assertEquals(DatapackFetch.Status.UNAVAILABLE, api.fetchDatapack(hash).status());

        // A 304 with an empty body reports UNCHANGED.
        replies.put(path, "304 ");
        assertEquals(DatapackFetch.Status.UNCHANGED, api.fetchDatapack(hash).status());
    }
}
