// Stand-in for the Brivarix backend API: answers the mod's requests on 127.0.0.1 from its own state.
package net.brivarix.stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.brivarix.common.datapack.DatapackHash;
import net.brivarix.common.datapack.DatapackManifest;

/**
 * Answers every path of {@code ApiClient} and {@code HttpEventApiClient} under
 * {@code /api/v1/plugin/}. It keeps what it receives (see {@link #received}) and prints one line
 * per post; verify codes are given at start, the advancement catalogue, quests and events
 * manifest come from the data files under {@code /backend/} on the class path, and the datapack
 * is the folder {@code /backend/datapack}. Whitelist actions are typed on its console.
 */
public final class BackendServer {
    private static final String API = "/api/v1/plugin/";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer http;
    private final String token;
    private final Set<String> codes;
    private final JsonObject catalogue = load("catalogue.json").getAsJsonObject();
    private final JsonArray quests = load("quests.json").getAsJsonArray();
    private final JsonElement manifest = load("manifest.json");
    private final Map<String, List<JsonObject>> received = new HashMap<>();
    /** Usernames seen in posts, by UUID, for the printed lines. */
    private final Map<String, String> names = new HashMap<>();
    /** Linked accounts: player UUID to the code that linked it. */
    private final Map<String, String> linked = new HashMap<>();
    /** Player UUID plus slug of every advancement earned, so each is awarded once. */
    private final Set<String> earned = new HashSet<>();
    private final List<JsonObject> unshown = new ArrayList<>();
    /** Quest progress by player UUID, quest slug and period start. */
    private final Map<String, Long> progress = new HashMap<>();
    private final List<JsonObject> completions = new ArrayList<>();
    /** Ids of quest events already counted; a resent event is accepted but not counted again. */
    private final Set<String> eventIds = new HashSet<>();
    private final List<JsonObject> whitelist = new ArrayList<>();
    private int whitelistSeq;

    private BackendServer(int port, String token, String... codes) throws IOException {
        this.token = token;
        this.codes = new HashSet<>(Arrays.asList(codes));
        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    /** Starts the stand-in on {@code port} (0 picks a free one), accepting {@code token} and the verify codes. */
    public static BackendServer start(int port, String token, String... codes) throws IOException {
        BackendServer backend = new BackendServer(port, token, codes);
        backend.http.start();
        return backend;
    }

    /** Arguments: port, token, verify codes. Reads console lines from standard input. */
    public static void main(String[] args) throws IOException {
        BackendServer backend = start(Integer.parseInt(args[0]), args[1], Arrays.copyOfRange(args, 2, args.length));
        System.out.println("backend: Brivarix backend stand-in on http://127.0.0.1:" + backend.port()
                + " (token " + args[1] + "); type: whitelist add|remove <uuid> <name>");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) backend.console(line);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * What was received on {@code path} (relative to /api/v1/plugin/, e.g. "stats",
     * "advancements/unlock", "events"), oldest first: the JSON body of a post, the query
     * parameters of a GET.
     */
    public synchronized List<JsonObject> received(String path) {
        return new ArrayList<>(received.getOrDefault(path, List.of()));
    }

    /** One console line: {@code whitelist add <uuid> <name>} or {@code whitelist remove <uuid> <name>}. */
    public synchronized void console(String line) {
        String[] w = line.trim().split("\\s+");
        if (w.length != 4 || !w[0].equals("whitelist") || !(w[1].equals("add") || w[1].equals("remove"))) {
            if (!line.isBlank()) print("usage: whitelist add|remove <uuid> <name>");
            return;
        }
        JsonObject action = new JsonObject();
        action.addProperty("id", "wl-" + ++whitelistSeq);
        action.addProperty("player_uuid", w[2]);
        action.addProperty("username", w[3]);
        action.addProperty("action", w[1]);
        whitelist.add(action);
        print("whitelist " + w[1] + " " + w[3] + " pending as wl-" + whitelistSeq);
    }

    private record Reply(int status, Object body) {}

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        synchronized (this) {
            try {
                reply = route(ex);
            } catch (RuntimeException e) {
                reply = new Reply(400, Map.of("error", String.valueOf(e.getMessage())));
            }
        }
        byte[] bytes = reply.body == null ? null : GSON.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        if (bytes != null) ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(reply.status, bytes == null ? -1 : bytes.length);
        if (bytes != null) ex.getResponseBody().write(bytes);
        ex.close();
    }

    private Reply route(HttpExchange ex) throws IOException {
        if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            return new Reply(401, Map.of("error", "bad token"));
        }
        String uri = ex.getRequestURI().getPath();
        if (!uri.startsWith(API)) return new Reply(404, null);
        String path = uri.substring(API.length());
        JsonObject in = ex.getRequestMethod().equals("POST")
                ? JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject()
                : query(ex.getRequestURI().getRawQuery());
        received.computeIfAbsent(path, k -> new ArrayList<>()).add(in);
        return switch (path) {
            case "stats" -> stats(in);
            case "heartbeat" -> heartbeat(in);
            case "verify" -> verify(in);
            case "advancements/unlock" -> unlock(in);
            case "advancements/unshown" -> new Reply(200, Map.of("unlocks", forPlayers(unshown, in)));
            case "advancements/shown" -> ack("shown", unshown, in.getAsJsonArray("shown"), "player_uuid", "slug");
            case "quests/board" -> board(in);
            case "quests/completions" -> new Reply(200, Map.of("completions", forPlayers(completions, in)));
            case "quests/seen" -> ack("seen", completions, in.getAsJsonArray("items"), "player_uuid", "quest_id", "period_start");
            case "whitelist/pending" -> new Reply(200, Map.of("actions", whitelist));
            case "whitelist/ack" -> {
                JsonArray ids = in.getAsJsonArray("ids");
                whitelist.removeIf(a -> ids.contains(a.get("id")));
                print("whitelist acked " + ids);
                yield new Reply(200, Map.of("ok", true));
            }
            case "datapack" -> datapack(in);
            case "events/manifest" -> new Reply(200, manifest);
            case "events" -> events(in);
            default -> new Reply(404, null);
        };
    }

    private Reply stats(JsonObject in) {
        for (JsonElement p : in.getAsJsonArray("players")) {
            names.put(str(p, "uuid"), str(p, "username"));
        }
        StringBuilder line = new StringBuilder("stats");
        for (JsonElement e : in.getAsJsonArray("events")) {
            line.append(' ').append(name(str(e, "player_uuid"))).append(':')
                    .append(str(e, "event_type")).append('=').append(str(e, "value"));
        }
        line.append(" | stat snapshots ").append(size(in, "stat_snapshots"))
                .append(", runtime snapshots ").append(size(in, "runtime_snapshots"));
        print(line.toString());
        return new Reply(200, Map.of("accepted", size(in, "events")));
    }

    private Reply heartbeat(JsonObject in) {
        StringBuilder line = new StringBuilder("heartbeat");
        for (String key : List.of("players_online", "players_max", "tps_1m", "mspt", "mem_used_mb",
                "mem_max_mb", "mc_version", "plugin_version", "datapack_version")) {
            line.append(' ').append(key).append('=').append(str(in, key));
        }
        print(line.toString());
        return new Reply(200, Map.of("ok", true));
    }

    /** 404 for an unknown or used code, 409 when the account is already linked, else links it. */
    private Reply verify(JsonObject in) {
        String code = str(in, "code");
        String uuid = str(in, "uuid");
        names.put(uuid, str(in, "username"));
        int status = !codes.contains(code) ? 404 : linked.containsKey(uuid) ? 409 : 200;
        if (status == 200) {
            codes.remove(code);
            linked.put(uuid, code);
        }
        print("verify " + name(uuid) + " " + code + " -> " + status);
        return new Reply(status, Map.of("linked", status == 200));
    }

    /** Each unlock earned for the first time becomes unshown, described by the catalogue. */
    private Reply unlock(JsonObject in) {
        StringBuilder line = new StringBuilder("unlock");
        for (JsonElement u : in.getAsJsonArray("unlocks")) {
            String uuid = str(u, "player_uuid");
            String slug = str(u, "slug");
            names.put(uuid, str(u, "username"));
            line.append(' ').append(name(uuid)).append(':').append(slug);
            if (!catalogue.has(slug)) {
                line.append("(not in catalogue)");
            } else if (earned.add(uuid + "/" + slug)) {
                JsonObject entry = catalogue.getAsJsonObject(slug).deepCopy();
                entry.addProperty("player_uuid", uuid);
                entry.addProperty("slug", slug);
                unshown.add(entry);
            }
        }
        print(line.toString());
        return new Reply(200, Map.of("ok", true));
    }

    private Reply board(JsonObject in) {
        String uuid = str(in, "player_uuid");
        Map<String, Object> board = new LinkedHashMap<>();
        board.put("verified", linked.containsKey(uuid));
        for (String type : List.of("daily", "weekly")) {
            List<JsonObject> lines = new ArrayList<>();
            for (JsonElement q : quests) {
                JsonObject quest = q.getAsJsonObject();
                if (!type.equals(str(quest, "type"))) continue;
                if (type.equals("weekly") && !"true".equals(str(in, "include_weekly"))) continue;
                long target = quest.get("target").getAsLong();
                long done = Math.min(target, progress.getOrDefault(progressKey(uuid, quest), 0L));
                JsonObject line = new JsonObject();
                for (String key : List.of("slug", "name", "description")) line.add(key, quest.get(key));
                line.addProperty("progress", done);
                line.addProperty("target", target);
                line.addProperty("completed", done >= target);
                line.add("reward_xp", quest.get("reward_xp"));
                lines.add(line);
            }
            board.put(type, lines);
        }
        return new Reply(200, board);
    }

    /** Counts each new quest event towards the quests it matches; reaching a target completes the quest. */
    private Reply events(JsonObject in) {
        StringBuilder line = new StringBuilder("events");
        for (JsonElement e : in.getAsJsonArray("events")) {
            JsonObject event = e.getAsJsonObject();
            String uuid = str(event, "player_uuid");
            String type = str(event, "type");
            JsonObject payload = event.has("payload") && event.get("payload").isJsonObject()
                    ? event.getAsJsonObject("payload") : new JsonObject();
            JsonObject subject = event.has("subject") && event.get("subject").isJsonObject()
                    ? event.getAsJsonObject("subject") : new JsonObject();
            line.append(' ').append(name(uuid)).append(':').append(type);
            if (subject.has("species")) line.append('/').append(str(subject, "species"));
            if (payload.size() > 0) line.append(payload);
            if (!eventIds.add(str(event, "id"))) {
                line.append("(resent)");
                continue;
            }
            for (int i = 0; i < quests.size(); i++) {
                JsonObject quest = quests.get(i).getAsJsonObject();
                if (!type.equals(str(quest, "event"))
                        || quest.has("block_type") && !quest.get("block_type").equals(payload.get("block_type"))
                        || quest.has("species") && !quest.get("species").equals(subject.get("species"))) {
                    continue;
                }
                long target = quest.get("target").getAsLong();
                if (progress.merge(progressKey(uuid, quest), 1L, Long::sum) == target) {
                    completions.add(completion(uuid, i + 1, quest));
                    line.append(" -> quest ").append(str(quest, "slug")).append(" completed");
                }
            }
        }
        print(line.toString());
        return new Reply(200, Map.of("accepted", in.getAsJsonArray("events").size()));
    }

    private JsonObject completion(String uuid, long questId, JsonObject quest) {
        JsonObject c = new JsonObject();
        c.addProperty("player_uuid", uuid);
        c.addProperty("quest_id", questId);
        c.addProperty("period_start", periodStart(quest));
        c.addProperty("completed_at", System.currentTimeMillis() / 1000L);
        for (String key : List.of("slug", "type", "name", "description", "icon", "reward_xp")) {
            c.add(key, quest.get(key));
        }
        return c;
    }

    /** The folder's files in path order, versioned by their hash; 304 when the request has that version. */
    private Reply datapack(JsonObject in) throws IOException {
        Path dir = datapackDir();
        List<DatapackManifest.DatapackFile> files = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(dir)) {
            for (Path p : walk.filter(Files::isRegularFile).toList()) {
                files.add(new DatapackManifest.DatapackFile(dir.relativize(p).toString(), Files.readString(p)));
            }
        }
        files.sort(Comparator.comparing(DatapackManifest.DatapackFile::path));
        String version = DatapackHash.of(new DatapackManifest("", files));
        if (version.equals(str(in, "version"))) {
            print("datapack " + version + " unchanged (304)");
            return new Reply(304, null);
        }
        print("datapack " + version + " sent, " + files.size() + " files, mc_version=" + str(in, "mc_version"));
        return new Reply(200, Map.of("version", version, "files", files));
    }

    /** Drops the items of {@code list} that match an acked item on every one of {@code keys}. */
    private Reply ack(String label, List<JsonObject> list, JsonArray acked, String... keys) {
        int before = list.size();
        for (JsonElement a : acked) {
            list.removeIf(item -> Arrays.stream(keys).allMatch(k -> item.get(k).equals(a.getAsJsonObject().get(k))));
        }
        print(label + " acked " + (before - list.size()) + " of " + acked.size());
        return new Reply(200, Map.of("ok", true));
    }

    private static List<JsonObject> forPlayers(List<JsonObject> list, JsonObject in) {
        JsonArray players = in.getAsJsonArray("player_uuids");
        return list.stream().filter(item -> players.contains(item.get("player_uuid"))).toList();
    }

    private static String progressKey(String uuid, JsonObject quest) {
        return uuid + "/" + str(quest, "slug") + "/" + periodStart(quest);
    }

    /** Today for a daily quest, this week's Monday for a weekly one (UTC). */
    private static String periodStart(JsonObject quest) {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        return ("weekly".equals(str(quest, "type")) ? today.with(DayOfWeek.MONDAY) : today).toString();
    }

    private static JsonObject query(String raw) {
        JsonObject q = new JsonObject();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.addProperty(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    private static JsonElement load(String name) {
        return JsonParser.parseReader(new InputStreamReader(
                BackendServer.class.getResourceAsStream("/backend/" + name), StandardCharsets.UTF_8));
    }

    /** The datapack folder on the class path, also when it lies inside a jar. */
    private static Path datapackDir() throws IOException {
        try {
            URI uri = BackendServer.class.getResource("/backend/datapack").toURI();
            if (uri.getScheme().equals("jar")) {
                try {
                    FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException open) {
                    // opened by an earlier request
                }
            }
            return Path.of(uri);
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
    }

    private static String str(JsonElement o, String key) {
        JsonElement v = o.getAsJsonObject().get(key);
        return v == null || v.isJsonNull() ? null : v.getAsString();
    }

    private static int size(JsonObject o, String key) {
        return o.has(key) ? o.getAsJsonArray(key).size() : 0;
    }

    private String name(String uuid) {
        String name = names.get(uuid);
        return name != null ? name : uuid;
    }

    private static void print(String line) {
        System.out.println("backend: " + line);
    }
}
