/*
 * Client for the panel's plugin HTTP API. Each public method turns domain objects into private
 * snake_case wire records, serialises them with one shared Gson instance, sends them through one
 * shared HttpTransport, and maps the status code back to a boolean, enum, list, Optional or
 * DatapackFetch. Only the three push calls (stat batches, heartbeats, advancement unlocks) retry,
 * up to MAX_ATTEMPTS times with backoff sleeps between attempts, and they drop the payload on auth
 * or other 4xx errors. Fetch calls swallow failures and return empty results, so callers cannot
 * tell an error from having nothing to do. Quest completions, advancement unlocks and whitelist
 * actions follow a fetch-then-ack order: fetch, act, then pass the items or ids back to the
 * matching ack method.
 */
package net.brivarix.common.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.brivarix.common.BuildInfo;
import net.brivarix.common.advancements.AdvancementUnlock;
import net.brivarix.common.config.BrivarixConfig;
import net.brivarix.common.datapack.DatapackFetch;
import net.brivarix.common.datapack.DatapackManifest;
import net.brivarix.common.http.HttpTransport;
import net.brivarix.common.platform.PluginLogger;
import net.brivarix.common.platform.ServerHealth;
import net.brivarix.common.quests.QuestBoard;
import net.brivarix.common.quests.QuestCompletion;
import net.brivarix.common.whitelist.WhitelistAction;

/**
 * Posts batches of stat events to the panel, with bounded retry and
 * drop-after-3-attempts. The stats wire body:
 *
 * <pre>
 * {
 *   "players": [{"uuid": "...", "username": "..."}],
 *   "events":  [{"player_uuid": "...", "event_type": "blocks_mined",
 *               "value": 1, "timestamp": 1715000000}],
 *   "stat_snapshots": [...],
 *   "runtime_snapshots": [...]
 * }
 * </pre>
 */
public class ApiClient {

    /**
     * Attempt limit used only by sendBatch, sendHeartbeat and sendUnlocks; every other call makes
     * one attempt. With 3, a payload is tried at most three times, with backoff sleeps after
     * attempts 1 and 2 and none after the last.
     */
    private static final int MAX_ATTEMPTS = 3;

    /**
     * Read on every call for debugLogging(), which gates most success and failure logging; its
     * base URL and token are read only once, in the constructor.
     */
    private final BrivarixConfig config;
    private final PluginLogger logger;
    private final HttpTransport transport;
    /**
     * Built once in the constructor and shared by all calls; Gson uses record component names as
     * JSON keys, which is why the wire records below use snake_case names.
     */
    private final Gson gson;

    public ApiClient(BrivarixConfig config, PluginLogger logger) {
        // Delegates to the package-private constructor with a default HttpClient whose only
        // customisation is the connect timeout taken from HttpTransport.
        this(config, logger, HttpClient.newBuilder()
                .connectTimeout(HttpTransport.CONNECT_TIMEOUT)
                .build());
    }

    /**
     * Constructor that injects a custom {@link HttpClient}.
     */
    ApiClient(BrivarixConfig config, PluginLogger logger, HttpClient http) {
        // Package-private so same-package code can pass its own HttpClient; everything else is
        // wired identically to the public constructor.
        this.config = config;
        this.logger = logger;
        // The base URL, token and an identifying string carrying BuildInfo.version() are read once
        // here, so every request later built through transport.request(...) uses these values.
        this.transport = new HttpTransport(
                config.apiBaseUrl(),
                config.apiToken(),
                "Brivarix-Plugin/" + BuildInfo.version(),
                http);
        // disableHtmlEscaping stops Gson from rewriting characters such as <, > and = as Unicode
        // escape sequences in outgoing strings, so names and free text go over the wire as
        // written.
        this.gson = new GsonBuilder().disableHtmlEscaping().create();
    }

    /**
     * Sends a batch synchronously with up to 3 attempts and backoff between them.
     * Returns {@code true} on 2xx, or when there is nothing to send.
     */
    public boolean sendBatch(List<StatEvent> events,
                             List<PlayerIdentity> players,
                             List<StatSnapshot> snapshots,
                             List<RuntimeSnapshot> runtimeSnapshots) {
        // events must be non-null because isEmpty is called on it directly, while snapshots and
        // runtimeSnapshots may be null and count as empty. The call only short-circuits when all
        // three are empty, so a batch with no events but some snapshots is still posted.
        boolean noEvents = events.isEmpty();
        boolean noSnaps = snapshots == null || snapshots.isEmpty();
        boolean noRuntime = runtimeSnapshots == null || runtimeSnapshots.isEmpty();
        if (noEvents && noSnaps && noRuntime) return true;

        // players must also be non-null; it is sent as given and is not checked against the
        // players named in the events.
        List<WirePlayer> wirePlayers = players.stream().map(WirePlayer::from).toList();
        List<WireEvent> wireEvents = events.stream().map(WireEvent::from).toList();
        List<WireSnapshot> wireSnapshots = snapshots == null ? List.of()
                : snapshots.stream().map(WireSnapshot::from).toList();
        List<WireRuntime> wireRuntime = runtimeSnapshots == null ? List.of()
                : runtimeSnapshots.stream().map(WireRuntime::from).toList();
        // The body is serialised once and reused on every attempt, so retries resend identical
        // JSON; only the HttpRequest is rebuilt per attempt.
        String body = gson.toJson(new Envelope(wirePlayers, wireEvents, wireSnapshots, wireRuntime));

        // Per attempt: 2xx returns true; 401/403 and any other 4xx return false at once with no
        // retry; any other code (5xx, or a non-2xx code outside 4xx) and any exception fall
        // through to the backoff. Example: 503, 503, 200 returns true on attempt 3 after two
        // sleeps.
        for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
            try {
                HttpRequest req = transport
                        .request("/api/v1/plugin/stats")
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body))
                        .build();
                HttpResponse<String> res = transport.send(req);
                if (res.statusCode() >= 200 && res.statusCode() < 300) {
                    if (config.debugLogging()) {
                        // The count covers events only; snapshots carried in the same body are not
                        // counted.
                        logger.debug("Sent " + events.size() + " events (attempt " + attempt + ")");
                    }
                    return true;
                }
                // Auth codes are checked before the general 4xx branch so they get their own hint
                // about api.token; both branches drop the batch, since a retry would resend the
                // same body with the same token.
                if (res.statusCode() == 401 || res.statusCode() == 403) {
                    logger.warn("Ingest rejected authentication (HTTP " + res.statusCode() + "). "
                            + "Check api.token in config.yml — the batch has been dropped.");
                    return false;
                }
                if (res.statusCode() >= 400 && res.statusCode() < 500) {
                    logger.warn("Ingest rejected batch (HTTP " + res.statusCode() + "): "
                            + trimBody(res.body()) + ". Dropping.");
                    return false;
                }
                logger.warn("Ingest returned HTTP " + res.statusCode() + " on attempt " + attempt + ". Backing off.");
            } catch (Exception e) {
                // Exceptions from building or sending the request are treated like a 5xx and
                // retried; only the message is logged.
                logger.warn("Ingest request failed on attempt " + attempt + ": " + e.getMessage());
            }
            // Sleeps backoffMs(attempt) between attempts only, so the final failure returns
            // without a trailing wait.
            if (attempt < MAX_ATTEMPTS) HttpTransport.sleep(HttpTransport.backoffMs(attempt));
        }

        // Reached only after MAX_ATTEMPTS retryable failures; the false return tells the caller
        // the batch was not delivered, and nothing in this class keeps a copy.
        logger.warn("Dropped " + events.size() + " events after " + MAX_ATTEMPTS + " failed attempts.");
        return false;
    }

    /** Result of {@link #verifyPlayer}. */
    public enum VerifyResult {
        /**
         * Returned for any 2xx.
         */
        LINKED,
        /**
         * Returned for 404 or 410, so the caller cannot tell an unknown code from an expired one.
         */
        INVALID_OR_EXPIRED,
        /**
         * Returned for 409.
         */
        ALREADY_LINKED_ELSEWHERE,
        /**
         * Returned for every other status and for any exception, including 401/403 and 5xx, so a
         * bad token and an outage look the same to the caller.
         */
        TRANSIENT_ERROR
    }

    /** POST /api/v1/plugin/verify. */
    public VerifyResult verifyPlayer(UUID uuid, String username, String code) {
        // uuid must be non-null; code is sent exactly as given. There is a single attempt with no
        // retry, so a TRANSIENT_ERROR leaves any retry to the caller.
        String body = gson.toJson(new VerifyRequest(code, uuid.toString(), username));
        try {
            HttpRequest req = transport
                    .request("/api/v1/plugin/verify")
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();
            HttpResponse<String> res = transport.send(req);
            // The 2xx test comes first, then the specific 404/410 and 409 codes; anything left
            // falls to the logged TRANSIENT_ERROR path.
            if (res.statusCode() >= 200 && res.statusCode() < 300) return VerifyResult.LINKED;
            if (res.statusCode() == 410 || res.statusCode() == 404) return VerifyResult.INVALID_OR_EXPIRED;
            if (res.statusCode() == 409) return VerifyResult.ALREADY_LINKED_ELSEWHERE;
            // Unlisted codes are logged with at most 200 characters of the body via trimBody.
            logger.warn("Verify: unexpected HTTP " + res.statusCode() + ": " + trimBody(res.body()));
            return VerifyResult.TRANSIENT_ERROR;
        } catch (Exception e) {
            logger.warn("Verify request failed: " + e.getMessage());
            return VerifyResult.TRANSIENT_ERROR;
        }
    }

    /**
     * Serialises as {code, uuid, username} with the UUID in its canonical string form.
     */
    private record VerifyRequest(String code, String uuid, String username) {}

    /** Server-health snapshot serialised onto the heartbeat wire. */
    public record Heartbeat(int playersOnline,
                            int playersMax,
                            Double tps1m,
                            Double tps5m,
                            Double tps15m,
                            Double mspt,
                            long uptimeSeconds,
                            int memUsedMb,
                            int memMaxMb,
                            String mcVersion,
                            String platform,
                            String pluginVersion,
                            String datapackVersion,
                            List<ServerHealth.PlayerPing> players) {}

    /**
     * POST /api/v1/plugin/heartbeat.
     */
    public boolean sendHeartbeat(Heartbeat h) {
        // h.players() must be non-null; each ping is flattened to a UUID string, name and ping_ms.
        List<WirePlayerPing> wirePlayers = h.players().stream()
                .map(p -> new WirePlayerPing(p.uuid().toString(), p.name(), p.pingMs()))
                .toList();
        // sampled_at is taken once, before the retry loop, in whole Unix seconds (integer division
        // truncates, e.g. 1715000000999 ms gives 1715000000), so a retried heartbeat still reports
        // the time it was first built.
        WireHeartbeat wire = new WireHeartbeat(
                System.currentTimeMillis() / 1000L,
                h.playersOnline(),
                h.playersMax(),
                h.tps1m(),
                h.tps5m(),
                h.tps15m(),
                h.mspt(),
                h.uptimeSeconds(),
                h.memUsedMb(),
                h.memMaxMb(),
                h.mcVersion(),
                h.platform(),
                h.pluginVersion(),
                h.datapackVersion(),
                wirePlayers);
        // The four Double fields may be null; Gson's default settings omit null fields, so a
        // missing TPS or MSPT reading leaves its key out of the JSON rather than sending zero.
        String body = gson.toJson(wire);
        for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
            try {
                HttpRequest req = transport
                        .request("/api/v1/plugin/heartbeat")
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body))
                        .build();
                HttpResponse<String> res = transport.send(req);
                if (res.statusCode() >= 200 && res.statusCode() < 300) {
                    if (config.debugLogging()) {
                        logger.debug("Heartbeat sent: " + h.playersOnline()
                                + " online (attempt " + attempt + ")");
                    }
                    return true;
                }
                if (res.statusCode() == 401 || res.statusCode() == 403) {
                    logger.warn("Heartbeat rejected authentication (HTTP "
                            + res.statusCode() + "). Check api.token in config.");
                    return false;
                }
                // Non-auth 4xx rejections are dropped as in sendBatch but logged only at debug
                // level instead of as a warning.
                if (res.statusCode() >= 400 && res.statusCode() < 500) {
                    if (config.debugLogging()) {
                        logger.debug("Heartbeat rejected (HTTP " + res.statusCode()
                                + "): " + trimBody(res.body()));
                    }
                    return false;
                }
                // 5xx and other codes warn on every attempt even without debug logging, then
                // retry.
                logger.warn("Heartbeat returned HTTP " + res.statusCode() + " on attempt " + attempt + ".");
            } catch (Exception e) {
                // Network exceptions are silent unless debugLogging is on, and are retried like a
                // 5xx.
                if (config.debugLogging()) {
                    logger.debug("Heartbeat request failed on attempt " + attempt + ": " + e.getMessage());
                }
            }
            if (attempt < MAX_ATTEMPTS) HttpTransport.sleep(HttpTransport.backoffMs(attempt));
        }
        // No summary is logged after the last failed attempt, unlike sendBatch.
        return false;
    }

    /**
     * Snake_case component names are the JSON keys; sampled_at is the only field not copied from
     * Heartbeat.
     */
    private record WireHeartbeat(long sampled_at,
                                 int players_online,
                                 int players_max,
                                 Double tps_1m,
                                 Double tps_5m,
                                 Double tps_15m,
                                 Double mspt,
                                 long uptime_seconds,
                                 int mem_used_mb,
                                 int mem_max_mb,
                                 String mc_version,
                                 String platform,
                                 String plugin_version,
                                 String datapack_version,
                                 List<WirePlayerPing> players) {}

    /**
     * ping_ms is a primitive int, so it is always present, unlike the nullable Double health
     * readings.
     */
    private record WirePlayerPing(String uuid, String name, int ping_ms) {}

    /**
     * POST /api/v1/plugin/advancements/unlock. Body:
     * {@code { "unlocks": [{ player_uuid, username, slug, timestamp }, ...] }}.
     */
    public boolean sendUnlocks(List<UnlockEvent> unlocks) {
        // unlocks must be non-null; an empty list returns true without a request. Retry and drop
        // rules match sendBatch: auth and other 4xx drop at once, other codes and exceptions retry
        // up to MAX_ATTEMPTS times.
        if (unlocks.isEmpty()) return true;
        List<WireUnlock> wire = unlocks.stream().map(WireUnlock::from).toList();
        String body = gson.toJson(new UnlockEnvelope(wire));
        for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
            try {
                HttpRequest req = transport
                        .request("/api/v1/plugin/advancements/unlock")
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body))
                        .build();
                HttpResponse<String> res = transport.send(req);
                if (res.statusCode() >= 200 && res.statusCode() < 300) {
                    if (config.debugLogging()) {
                        // The success debug line also includes the trimmed response body.
                        logger.debug("Sent " + unlocks.size() + " unlocks (attempt " + attempt
                                + "): " + trimBody(res.body()));
                    }
                    return true;
                }
                if (res.statusCode() == 401 || res.statusCode() == 403) {
                    logger.warn("Unlock POST rejected authentication (HTTP "
                            + res.statusCode() + "). Dropping.");
                    return false;
                }
                if (res.statusCode() >= 400 && res.statusCode() < 500) {
                    logger.warn("Unlock POST rejected (HTTP " + res.statusCode() + "): "
                            + trimBody(res.body()) + ". Dropping.");
                    return false;
                }
                logger.warn("Unlock POST returned HTTP " + res.statusCode() + " on attempt " + attempt + ".");
            } catch (Exception e) {
                logger.warn("Unlock request failed on attempt " + attempt + ": " + e.getMessage());
            }
            if (attempt < MAX_ATTEMPTS) HttpTransport.sleep(HttpTransport.backoffMs(attempt));
        }
        return false;
    }

    /**
     * Wraps the list so the JSON top level is an object holding one unlocks array.
     */
    private record UnlockEnvelope(List<WireUnlock> unlocks) {}

    // ─── quest-reward delivery ──────────────────────────────────────────

    /**
     * POST {@code /api/v1/plugin/quests/completions}. Fetch the pending
     * completions for the given player UUIDs.
     *
     * <p>Empty input returns an empty list without a request. Any failure
     * returns an empty list.
     */
    public List<QuestCompletion> fetchQuestCompletions(List<UUID> playerUuids) {
        // Null is treated like empty: no request is made.
        if (playerUuids == null || playerUuids.isEmpty()) return List.of();
        List<String> uuidStrings = playerUuids.stream().map(UUID::toString).toList();
        // Body is {player_uuids: [...]} with canonical UUID strings.
        String body = gson.toJson(new CompletionsRequest(uuidStrings));
        try {
            HttpRequest req = transport
                    .request("/api/v1/plugin/quests/completions")
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();
            HttpResponse<String> res = transport.send(req);
            // Non-2xx returns the same empty list as a fetch with nothing pending; the status is
            // visible only with debug logging on.
            if (res.statusCode() < 200 || res.statusCode() >= 300) {
                if (config.debugLogging()) {
                    logger.debug("Quest-completions POST returned HTTP "
                            + res.statusCode() + ": " + trimBody(res.body()));
                }
                return List.of();
            }
            // Gson returns null for an empty body, and completions is null when the key is absent;
            // both give an empty list.
            CompletionsResponse parsed = gson.fromJson(res.body(), CompletionsResponse.class);
            if (parsed == null || parsed.completions == null) return List.of();
            List<QuestCompletion> out = new java.util.ArrayList<>(parsed.completions.size());
            // Each entry is converted on its own, and the IllegalArgumentException from
            // UUID.fromString is caught per item, so one malformed UUID skips only that entry and
            // the rest are still returned.
            for (WireCompletion w : parsed.completions) {
                try {
                    // quest_id and period_start are carried through because
                    // markQuestCompletionsSeen sends exactly those two, with the player UUID, back
                    // as the ack key.
                    out.add(new QuestCompletion(
                            UUID.fromString(w.player_uuid),
                            w.quest_id, w.period_start, w.completed_at,
                            w.slug, w.type, w.name, w.description,
                            w.icon, w.reward_xp));
                } catch (IllegalArgumentException badUuid) {
                    logger.warn("Skipping completion with malformed UUID: " + w.player_uuid);
                }
            }
            return out;
        } catch (Exception e) {
            if (config.debugLogging()) {
                logger.debug("Quest-completions fetch failed: " + e.getMessage());
            }
            return List.of();
        }
    }

    /**
     * POST {@code /api/v1/plugin/quests/seen}. Marks delivered
     * completions as seen. Returns true on 2xx or when there is nothing to ack.
     */
    public boolean markQuestCompletionsSeen(List<QuestCompletion> completions) {
        // Null or empty returns true with no request, so an ack after delivering nothing counts as
        // success.
        if (completions == null || completions.isEmpty()) return true;
        List<WireSeenItem> items = new java.util.ArrayList<>(completions.size());
        for (QuestCompletion qc : completions) {
            // Each ack item is keyed by player UUID, quest id and period start; the other
            // completion fields are not sent.
            items.add(new WireSeenItem(qc.playerUuid().toString(), qc.questId(), qc.periodStart()));
        }
        String body = gson.toJson(new SeenEnvelope(items));
        try {
            HttpRequest req = transport
                    .request("/api/v1/plugin/quests/seen")
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();
            HttpResponse<String> res = transport.send(req);
            // Single attempt; false means the ack did not land, and nothing here retries or
            // records it.
            return res.statusCode() >= 200 && res.statusCode() < 300;
        } catch (Exception e) {
            if (config.debugLogging()) {
                logger.debug("Quest-seen ack failed: " + e.getMessage());
            }
            return false;
        }
    }

    // ─── in-world quest board ───────────────────────────────────────────

    /**
     * GET {@code /api/v1/plugin/quests/board} — the player's quest
     * progress for the in-world board. Returns empty on any failure.
     */
    public Optional<QuestBoard> fetchQuestBoard(UUID player, boolean includeWeekly) {
        // A null player returns empty without a request.
        if (player == null) return Optional.empty();
        // The UUID is URL-encoded, though its canonical form of hex digits and hyphens passes
        // through unchanged; includeWeekly is appended as the literal true or false, e.g.
        // ?player_uuid=U&include_weekly=false.
        String query = "?player_uuid="
                + java.net.URLEncoder.encode(player.toString(), java.nio.charset.StandardCharsets.UTF_8)
                + "&include_weekly=" + includeWeekly;
        try {
            HttpRequest req = transport
                    .request("/api/v1/plugin/quests/board" + query)
                    .GET()
                    .build();
            HttpResponse<String> res = transport.send(req);
            if (res.statusCode() < 200 || res.statusCode() >= 300) {
                if (config.debugLogging()) {
                    logger.debug("Quest-board GET returned HTTP "
                            + res.statusCode() + ": " + trimBody(res.body()));
                }
                return Optional.empty();
            }
            // A null parse result, e.g. from an empty body, gives empty; missing daily or weekly
            // lists become empty lists via toQuestLines rather than failing.
            WireBoard parsed = gson.fromJson(res.body(), WireBoard.class);
            if (parsed == null) return Optional.empty();
            return Optional.of(new QuestBoard(
                    parsed.verified,
                    toQuestLines(parsed.daily),
                    toQuestLines(parsed.weekly)));
        } catch (Exception e) {
            if (config.debugLogging()) {
                logger.debug("Quest-board fetch failed: " + e.getMessage());
            }
            return Optional.empty();
        }
    }

    /**
     * Converts wire lines to QuestBoard lines in order; a null list yields an empty list and null
     * entries are skipped, so [a, null, b] becomes [a, b].
     */
    private static List<QuestBoard.QuestLine> toQuestLines(List<WireQuestLine> wire) {
        if (wire == null) return List.of();
        List<QuestBoard.QuestLine> out = new java.util.ArrayList<>(wire.size());
        for (WireQuestLine w : wire) {
            if (w == null) continue;
            out.add(new QuestBoard.QuestLine(w.slug, w.name, w.description,
                    w.progress, w.target, w.completed, w.reward_xp));
        }
        return out;
    }

    /**
     * Response shape: a verified flag plus daily and weekly line arrays.
     */
    private record WireBoard(boolean verified, List<WireQuestLine> daily, List<WireQuestLine> weekly) {}

    /**
     * Wire form of one board line; progress, target, completed and reward_xp are passed unchanged
     * into QuestBoard.QuestLine.
     */
    private record WireQuestLine(String slug, String name, String description,
                                 long progress, long target, boolean completed, int reward_xp) {}

    // ─── in-world Advancements — backend-served ─────────────────────────
    // Mirrors the quest fetch/ack shape.

    /**
     * POST {@code /api/v1/plugin/advancements/unshown} — return the
     * unlocks that haven't yet been shown. Empty input short-circuits
     * to an empty list.
     */
    public List<AdvancementUnlock> fetchAdvancementUnlocks(List<UUID> playerUuids) {
        // Same shape as fetchQuestCompletions: null or empty input skips the request, non-2xx and
        // exceptions give an empty list, and a malformed UUID skips only its own entry.
        if (playerUuids == null || playerUuids.isEmpty()) return List.of();
        List<String> uuidStrings = playerUuids.stream().map(UUID::toString).toList();
        // Body is {player_uuids: [...]}, the same shape as the quest-completions request.
        String body = gson.toJson(new UnshownRequest(uuidStrings));
        try {
            HttpRequest req = transport
                    .request("/api/v1/plugin/advancements/unshown")
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();
            HttpResponse<String> res = transport.send(req);
            if (res.statusCode() < 200 || res.statusCode() >= 300) {
                if (config.debugLogging()) {
                    logger.debug("Advancement-unshown POST returned HTTP "
                            + res.statusCode() + ": " + trimBody(res.body()));
                }
                return List.of();
            }
            UnshownResponse parsed = gson.fromJson(res.body(), UnshownResponse.class);
            if (parsed == null || parsed.unlocks == null) return List.of();
            List<AdvancementUnlock> out = new java.util.ArrayList<>(parsed.unlocks.size());
            for (WireAdvUnlock w : parsed.unlocks) {
                try {
                    // slug is kept because markAdvancementsShown acks each unlock by player UUID
                    // and slug.
                    out.add(new AdvancementUnlock(
                            UUID.fromString(w.player_uuid),
                            w.slug, w.name, w.description, w.icon,
                            w.rarity, w.hidden_mode, w.category, w.native_toast));
                } catch (IllegalArgumentException badUuid) {
                    logger.warn("Skipping advancement unlock with malformed UUID: " + w.player_uuid);
                }
            }
            return out;
        } catch (Exception e) {
            if (config.debugLogging()) {
                logger.debug("Advancement-unshown fetch failed: " + e.getMessage());
            }
            return List.of();
        }
    }

    /**
     * POST {@code /api/v1/plugin/advancements/shown} — ack the unlocks
     * that have been displayed. Returns true on 2xx or when there is nothing to ack.
     */
    public boolean markAdvancementsShown(List<AdvancementUnlock> unlocks) {
        // Null or empty returns true with no request.
        if (unlocks == null || unlocks.isEmpty()) return true;
        List<WireShownItem> items = new java.util.ArrayList<>(unlocks.size());
        for (AdvancementUnlock u : unlocks) {
            // Only player UUID and slug are sent, so that pair is the ack key.
            items.add(new WireShownItem(u.playerUuid().toString(), u.slug()));
        }
        String body = gson.toJson(new ShownEnvelope(items));
        try {
            HttpRequest req = transport
                    .request("/api/v1/plugin/advancements/shown")
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();
            HttpResponse<String> res = transport.send(req);
            // Single attempt with no retry; false leaves any re-ack to the caller.
            return res.statusCode() >= 200 && res.statusCode() < 300;
        } catch (Exception e) {
            if (config.debugLogging()) {
                logger.debug("Advancement-shown ack failed: " + e.getMessage());
            }
            return false;
        }
    }

    // Wire records — snake_case to match the panel's field names.
    private record UnshownRequest(List<String> player_uuids) {}
    /**
     * Response wrapper for the unshown fetch; a null unlocks list is treated as empty by
     * fetchAdvancementUnlocks.
     */
    private record UnshownResponse(List<WireAdvUnlock> unlocks) {}
    /**
     * rarity, hidden_mode and category are passed through as raw strings without validation;
     * native_toast is a primitive boolean.
     */
    private record WireAdvUnlock(
            String player_uuid,
            String slug,
            String name,
            String description,
            String icon,
            String rarity,
            String hidden_mode,
            String category,
            boolean native_toast) {}

    /**
     * Serialises as {shown: [{player_uuid, slug}, ...]}.
     */
    private record ShownEnvelope(List<WireShownItem> shown) {}
    private record WireShownItem(String player_uuid, String slug) {}

    /**
     * Same request shape as UnshownRequest.
     */
    private record CompletionsRequest(List<String> player_uuids) {}
    private record CompletionsResponse(List<WireCompletion> completions) {}
    /**
     * period_start is kept as a string and completed_at as a long; neither is parsed or checked
     * here.
     */
    private record WireCompletion(
            String player_uuid,
            long quest_id,
            String period_start,
            long completed_at,
            String slug,
            String type,
            String name,
            String description,
            String icon,
            int reward_xp) {}

    /**
     * Serialises as {items: [{player_uuid, quest_id, period_start}, ...]}.
     */
    private record SeenEnvelope(List<WireSeenItem> items) {}
    private record WireSeenItem(String player_uuid, long quest_id, String period_start) {}

    // ─── Datapack pull ────────────────────────────────────────────────
    // The current hash is sent as the version param; 304 means nothing
    // has changed.

    /** Body of a 200 from {@code /plugin/datapack}. */
    private record DatapackResponse(String version, List<WireDatapackFile> files) {}
    /**
     * path and content may arrive null; fetchDatapack skips any file missing either.
     */
    private record WireDatapackFile(String path, String content) {}

    /**
     * Unconditional pull; returns the manifest only when a verified
     * bundle was received.
     */
    public Optional<DatapackManifest> fetchDatapack() {
        // Passes no hash, so no version param is sent; only UPDATED yields a manifest, while
        // UNCHANGED and UNAVAILABLE both map to empty.
        DatapackFetch fetch = fetchDatapack(null);
        return fetch.status() == DatapackFetch.Status.UPDATED ? Optional.of(fetch.manifest()) : Optional.empty();
    }

    /**
     * Pull the datapack bundle, sending {@code currentHash} as the
     * conditional-request {@code version} param. Verifies the content
     * hash before returning {@code UPDATED}.
     *
     * @param currentHashOrNull the hash of the server's currently-installed
     *   bundle, or null/empty if none.
     */
    public DatapackFetch fetchDatapack(String currentHashOrNull) {
        // Delegates with no mc_version, so that param is omitted.
        return fetchDatapack(currentHashOrNull, null);
    }

    /**
     * Pull the datapack bundle for {@code mcVersionOrNull}, sent as the
     * {@code mc_version} param. Pass null or empty to omit it.
     */
    public DatapackFetch fetchDatapack(String currentHashOrNull, String mcVersionOrNull) {
        try {
            // The first present param gets ? and any later one &; e.g. mc version m and hash h
            // give ?mc_version=m&version=h, a hash alone gives ?version=h, and neither gives an
            // empty query.
            StringBuilder qs = new StringBuilder();
            if (mcVersionOrNull != null && !mcVersionOrNull.isEmpty()) {
                qs.append(qs.length() == 0 ? "?" : "&").append("mc_version=")
                  .append(java.net.URLEncoder.encode(mcVersionOrNull, java.nio.charset.StandardCharsets.UTF_8));
            }
            if (currentHashOrNull != null && !currentHashOrNull.isEmpty()) {
                qs.append(qs.length() == 0 ? "?" : "&").append("version=")
                  .append(java.net.URLEncoder.encode(currentHashOrNull, java.nio.charset.StandardCharsets.UTF_8));
            }
            String path = "/api/v1/plugin/datapack" + qs;
            HttpRequest req = transport.request(path).GET().build();
            HttpResponse<String> res = transport.send(req);
            int code = res.statusCode();
            // 304 must be tested before the 2xx range check, since 304 lies outside 2xx and would
            // otherwise be reported as unavailable.
            if (code == 304) return DatapackFetch.unchanged();
            // Other non-2xx codes are unavailable, with the status logged only when debug logging
            // is on.
            if (code < 200 || code >= 300) {
                if (config.debugLogging()) {
                    logger.debug("Datapack GET returned HTTP " + code + ": " + trimBody(res.body()));
                }
                return DatapackFetch.unavailable();
            }
            DatapackResponse parsed = gson.fromJson(res.body(), DatapackResponse.class);
            // A body without a version, or with no files, counts as unavailable rather than an
            // empty update.
            if (parsed == null || parsed.version == null || parsed.files == null || parsed.files.isEmpty()) {
                return DatapackFetch.unavailable();
            }
            List<DatapackManifest.DatapackFile> files = new java.util.ArrayList<>(parsed.files.size());
            for (WireDatapackFile w : parsed.files) {
                // Entries missing path or content are dropped; if every entry is dropped the fetch
                // is unavailable.
                if (w.path == null || w.content == null) continue;
                files.add(new DatapackManifest.DatapackFile(w.path, w.content));
            }
            if (files.isEmpty()) return DatapackFetch.unavailable();
            // parsed.version serves both as the manifest version and as the expected content hash.
            DatapackManifest manifest = new DatapackManifest(parsed.version, files);
            // The hash is computed by DatapackHash.of over the kept files only and must equal the
            // advertised version exactly under String.equals, so case differences count as a
            // mismatch.
            String computed = net.brivarix.common.datapack.DatapackHash.of(manifest);
            if (!computed.equals(manifest.version())) {
                logger.warn("datapack: content-hash mismatch (advertised " + manifest.version()
                        + ", computed " + computed + ") — refusing to install (treating as unavailable).");
                // A mismatch returns the same unavailable status as a failed request, so the
                // caller never receives a bundle whose hash did not match.
                return DatapackFetch.unavailable();
            }
            return DatapackFetch.updated(manifest);
        } catch (Exception e) {
            // Exceptions, including JSON syntax errors, also become unavailable, logged only with
            // debug logging on.
            if (config.debugLogging()) {
                logger.debug("Datapack fetch failed: " + e.getMessage());
            }
            return DatapackFetch.unavailable();
        }
    }

    // ─── Whitelist change queue ───────────────────────────────────────
    // Pending whitelist actions are fetched, then their ids are acked back.

    /** GET {@code /api/v1/plugin/whitelist/pending}. */
    public List<WhitelistAction> fetchPendingWhitelist() {
        // Single GET with no body or params; non-2xx responses, unparseable bodies and exceptions
        // all return an empty list.
        try {
            HttpRequest req = transport
                    .request("/api/v1/plugin/whitelist/pending")
                    .GET()
                    .build();
            HttpResponse<String> res = transport.send(req);
            if (res.statusCode() < 200 || res.statusCode() >= 300) {
                if (config.debugLogging()) {
                    logger.debug("Whitelist-pending GET returned HTTP "
                            + res.statusCode() + ": " + trimBody(res.body()));
                }
                return List.of();
            }
            WhitelistResponse parsed = gson.fromJson(res.body(), WhitelistResponse.class);
            // A null parse result or a missing actions key gives an empty list.
            if (parsed == null || parsed.actions == null) return List.of();
            List<WhitelistAction> out = new java.util.ArrayList<>(parsed.actions.size());
            for (WireWhitelist w : parsed.actions) {
                try {
                    // id stays a string so it can be passed back to ackWhitelist; action and
                    // username are passed through unvalidated.
                    out.add(new WhitelistAction(
                            w.id,
                            UUID.fromString(w.player_uuid),
                            w.username,
                            w.action));
                } catch (IllegalArgumentException badUuid) {
                    logger.warn("Skipping whitelist action with malformed UUID: " + w.player_uuid);
                }
            }
            return out;
        } catch (Exception e) {
            if (config.debugLogging()) {
                logger.debug("Whitelist-pending fetch failed: " + e.getMessage());
            }
            return List.of();
        }
    }

    /** POST {@code /api/v1/plugin/whitelist/ack}. Best-effort; returns true on 2xx. */
    public boolean ackWhitelist(List<String> ids) {
        // Null or empty ids return true with no request.
        if (ids == null || ids.isEmpty()) return true;
        // Serialises as {ids: [...]}; ids are sent as given, duplicates included.
        String body = gson.toJson(new WhitelistAckRequest(ids));
        try {
            HttpRequest req = transport
                    .request("/api/v1/plugin/whitelist/ack")
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();
            HttpResponse<String> res = transport.send(req);
            // Single attempt; false means the ack failed and nothing here retries it.
            return res.statusCode() >= 200 && res.statusCode() < 300;
        } catch (Exception e) {
            if (config.debugLogging()) {
                logger.debug("Whitelist ack failed: " + e.getMessage());
            }
            return false;
        }
    }

    private record WhitelistResponse(List<WireWhitelist> actions) {}
    /**
     * player_uuid arrives as a string and is parsed per entry in fetchPendingWhitelist, so a
     * malformed one skips only that action.
     */
    private record WireWhitelist(String id, String player_uuid, String username, String action) {}
    private record WhitelistAckRequest(List<String> ids) {}

    /**
     * Wire form of an UnlockEvent, with the UUID sent in canonical string form.
     */
    private record WireUnlock(String player_uuid, String username, String slug, long timestamp) {
        static WireUnlock from(UnlockEvent u) {
            return new WireUnlock(u.playerUuid().toString(), u.username(), u.slug(), u.timestamp());
        }
    }

    /**
     * Caps logged response bodies: null gives the empty string, and anything over 200 characters
     * is cut to its first 200 plus an ellipsis, so a 350-character body logs as 201 characters
     * while one of exactly 200 is unchanged.
     */
    private static String trimBody(String body) {
        if (body == null) return "";
        return body.length() > 200 ? body.substring(0, 200) + "…" : body;
    }

    /**
     * Top-level stats body; the component names give the JSON keys players, events, stat_snapshots
     * and runtime_snapshots, and empty lists are sent as [] rather than omitted.
     */
    private record Envelope(List<WirePlayer> players,
                            List<WireEvent> events,
                            List<WireSnapshot> stat_snapshots,
                            List<WireRuntime> runtime_snapshots) {}

    /**
     * value and timestamp are copied as longs exactly as StatEvent holds them; no unit conversion
     * happens here.
     */
    private record WireEvent(String player_uuid, String event_type, long value, long timestamp) {
        static WireEvent from(StatEvent e) {
            return new WireEvent(e.playerUuid().toString(), e.eventType(), e.value(), e.timestamp());
        }
    }

    /**
     * Sent as {uuid, username}; the key here is uuid, not player_uuid as in the other wire
     * records.
     */
    private record WirePlayer(String uuid, String username) {
        static WirePlayer from(PlayerIdentity p) {
            return new WirePlayer(p.uuid().toString(), p.username());
        }
    }

    private record WireSnapshot(String player_uuid, java.util.Map<String, Long> stats) {
        static WireSnapshot from(StatSnapshot s) {
            return new WireSnapshot(s.playerUuid().toString(), s.stats());
        }
    }

    /**
     * Flat snake_case copy of RuntimeSnapshot; the spawn coordinates are boxed Integers so they
     * can be null, and Gson's default settings then leave those keys out of the JSON.
     */
    private record WireRuntime(
            String player_uuid, long timestamp,
            String dimension, String biome,
            double x, double y, double z, float yaw, float pitch,
            int xp_level, int xp_total, float xp_progress,
            float health, float max_health, int food_level, float saturation,
            int armor_value,
            String game_mode, boolean is_op, boolean is_flying, boolean is_sneaking,
            boolean is_sprinting, boolean is_sleeping, boolean is_in_water, boolean is_on_fire,
            long ticks_lived, long world_time_of_day, long world_full_time,
            String weather,
            List<RuntimeSnapshot.ActiveEffect> effects,
            List<RuntimeSnapshot.EquippedItem> equipment,
            int recipes_unlocked,
            String spawn_dimension, Integer spawn_x, Integer spawn_y, Integer spawn_z
    ) {
        /**
         * Arguments are positional and must stay in the same order as the record components;
         * several neighbours share a type (the three doubles, the float runs, the boolean flags),
         * so a swap would still compile.
         */
        static WireRuntime from(RuntimeSnapshot s) {
            return new WireRuntime(
                    s.playerUuid().toString(), s.timestamp(),
                    s.dimension(), s.biome(),
                    s.x(), s.y(), s.z(), s.yaw(), s.pitch(),
                    s.xpLevel(), s.xpTotal(), s.xpProgress(),
                    s.health(), s.maxHealth(), s.foodLevel(), s.saturation(),
                    s.armorValue(),
                    s.gameMode(), s.isOp(), s.isFlying(), s.isSneaking(),
                    s.isSprinting(), s.isSleeping(), s.isInWater(), s.isOnFire(),
                    s.ticksLived(), s.worldTimeOfDay(), s.worldFullTime(),
                    s.weather(),
                    s.effects(), s.equipment(),
                    s.recipesUnlocked(),
                    s.spawnDimension(), s.spawnX(), s.spawnY(), s.spawnZ()
            );
        }
    }

    /**
     * Per-player stat values, sent alongside the event deltas.
     */
    public record StatSnapshot(UUID playerUuid, java.util.Map<String, Long> stats) {}

    /**
     * Identity sent in the players array of the stats body, converted through WirePlayer.
     */
    public record PlayerIdentity(UUID uuid, String username) {}
}
