/*
 * Drives periodic reporting from the server tick. registerAll installs an end-of-tick handler and
 * a disconnect handler. Every pollIntervalTicks ticks, onTick goes through the online players and
 * sends the core three things for each: their positive statistics and scoreboard values, a runtime
 * snapshot, and newly finished advancements. It then starts whichever of the three pollers have
 * been set on background threads. reportedAdvancements tracks, per player, the advancement ids
 * already sent, so each one goes out once per session. The disconnect handler clears that set and
 * tells the quest and advancement pollers to forget the player.
 */
package net.brivarix.fabric.listeners;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.brivarix.common.BrivarixCore;
import net.brivarix.common.advancements.AdvancementUnlockPoller;
import net.brivarix.common.api.RuntimeSnapshot;
import net.brivarix.common.quests.QuestCompletionPoller;
import net.brivarix.common.whitelist.WhitelistPoller;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.ServerAdvancementManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.stats.StatType;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.ReadOnlyScoreInfo;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

/**
 * Reads {@link ServerStatsCounter} per player on a fixed-tick interval and
 * forwards the totals to the core. Also ships a separate runtime snapshot
 * (position, equipment, effects, world state) at the same cadence.
 */
public final class FabricStatsPoller {

    private static final int TICKS_PER_SECOND = 20;

    /**
     * Namespaces we forward as advancement-completion events:
     * vanilla {@code minecraft:...} and our own {@code blw:...}.
     * Advancements from any other namespace are skipped.
     */
    private static final Set<String> ALLOWED_NAMESPACES = Set.of("minecraft", "blw");

    private final BrivarixCore core;
    private final int pollIntervalTicks;
    /**
     * A player's entry is created on their first poll and removed on disconnect, so a player who
     * rejoins has all finished advancements reported again.
     */
    private final Map<UUID, Set<String>> reportedAdvancements = new ConcurrentHashMap<>();
    /**
     * Volatile and null-checked on every run, so the setters may be called before or after
     * registerAll.
     */
    private volatile QuestCompletionPoller questCompletionPoller;
    private volatile AdvancementUnlockPoller advancementUnlockPoller;
    private volatile WhitelistPoller whitelistPoller;
    /**
     * Read and reset only inside the tick handler.
     */
    private int tickCounter = 0;

    public FabricStatsPoller(BrivarixCore core) {
        this.core = core;
        // Interval in seconds times 20, with a minimum of 1. For example, 30 seconds gives 600
        // ticks, while an interval under one second truncates to 0 and is raised to 1, which means
        // every tick.
        this.pollIntervalTicks = Math.max(1, (int) (core.config().statsPollInterval().toSeconds() * TICKS_PER_SECOND));
    }

    public void setQuestCompletionPoller(QuestCompletionPoller poller) {
        this.questCompletionPoller = poller;
    }

    public void setAdvancementUnlockPoller(AdvancementUnlockPoller poller) {
        this.advancementUnlockPoller = poller;
    }

    public void setWhitelistPoller(WhitelistPoller poller) {
        this.whitelistPoller = poller;
    }

    public void registerAll() {
        ServerTickEvents.END_SERVER_TICK.register(this::onTick);
        // Drops per-player state on disconnect; the whitelist poller is not told.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            UUID uuid = handler.player.getUUID();
            reportedAdvancements.remove(uuid);
            if (questCompletionPoller != null) questCompletionPoller.forget(uuid);
            if (advancementUnlockPoller != null) advancementUnlockPoller.forget(uuid);
        });
    }

    private void onTick(MinecraftServer server) {
        // Pre-increment: with 600 ticks, the work first runs on the 600th tick after registration
        // and then every 600 ticks.
        if (++tickCounter < pollIntervalTicks) return;
        tickCounter = 0;

        // Per-player work stays on the server thread because it reads live player, level and
        // advancement state.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            sendSnapshot(player);
            sendRuntime(player);
            forwardAdvancements(player, server);
        }
        // Run the pollers off the game thread so they don't stall ticks.
        if (questCompletionPoller != null) {
            // The future is neither kept nor awaited, so a poll that outlasts the interval can
            // overlap with the next one started.
            CompletableFuture.runAsync(questCompletionPoller::poll);
        }
        if (advancementUnlockPoller != null) {
            CompletableFuture.runAsync(advancementUnlockPoller::poll);
        }
        if (whitelistPoller != null) {
            CompletableFuture.runAsync(whitelistPoller::poll);
        }
    }

    private void sendSnapshot(ServerPlayer player) {
        ServerStatsCounter stats = player.getStats();
        Map<String, Long> snapshot = new HashMap<>();

        // Walks every entry of each registry, and collect keeps only the positive values.
        for (Identifier id : BuiltInRegistries.CUSTOM_STAT) {
            collect(snapshot, stats, Stats.CUSTOM, id, "custom");
        }
        for (Block block : BuiltInRegistries.BLOCK) {
            collect(snapshot, stats, Stats.BLOCK_MINED, block, "mined");
        }
        for (Item item : BuiltInRegistries.ITEM) {
            collect(snapshot, stats, Stats.ITEM_USED, item, "used");
            collect(snapshot, stats, Stats.ITEM_CRAFTED, item, "crafted");
            collect(snapshot, stats, Stats.ITEM_BROKEN, item, "broken");
            collect(snapshot, stats, Stats.ITEM_PICKED_UP, item, "picked_up");
            collect(snapshot, stats, Stats.ITEM_DROPPED, item, "dropped");
        }
        for (EntityType<?> et : BuiltInRegistries.ENTITY_TYPE) {
            collect(snapshot, stats, Stats.ENTITY_KILLED, et, "killed");
            collect(snapshot, stats, Stats.ENTITY_KILLED_BY, et, "killed_by");
        }

        // Surface positive scores as `scoreboard:<objective>` entries.
        collectScoreboard(player, snapshot);

        // Nothing is recorded for a player with no positive stats and no positive scores.
        if (!snapshot.isEmpty()) {
            core.recordStatSnapshot(player.getUUID(), player.getName().getString(), snapshot);
        }
    }

    private static void collectScoreboard(ServerPlayer player, Map<String, Long> out) {
        Scoreboard scoreboard = player.level().getScoreboard();
        for (Objective objective : scoreboard.getObjectives()) {
            ObjectiveCriteria criteria = objective.getCriteria();
            // Only writable dummy / trigger objectives are surfaced.
            if (criteria.isReadOnly()
                    || criteria != ObjectiveCriteria.DUMMY && criteria != ObjectiveCriteria.TRIGGER) continue;
            ReadOnlyScoreInfo info = scoreboard.getPlayerScoreInfo(player, objective);
            if (info == null) continue;
            long value = info.value();
            // Zero and negative scores are dropped, as with stats.
            if (value <= 0) continue;
            out.put("scoreboard:" + objective.getName(), value);
        }
    }

    private static <T> void collect(Map<String, Long> out, ServerStatsCounter handler,
                                    StatType<T> type, T key, String typeShortName) {
        Stat<T> stat = type.get(key);
        long value = handler.getValue(stat);
        if (value <= 0) return;
        Identifier keyId = type.getRegistry().getKey(key);
        if (keyId == null) return;
        // Internal key shape: namespace:type/path.
        out.put(keyId.getNamespace() + ":" + typeShortName + "/" + keyId.getPath(), value);
    }

    private void sendRuntime(ServerPlayer player) {
        RuntimeSnapshot snapshot = FabricRuntimeSampler.sample(player);
        if (snapshot != null) {
            core.recordRuntimeSnapshot(player.getUUID(), player.getName().getString(), snapshot);
        }
    }

    private void forwardAdvancements(ServerPlayer player, MinecraftServer server) {
        UUID uuid = player.getUUID();
        String username = player.getName().getString();
        // Concurrent key set; the disconnect handler removes the whole entry.
        Set<String> reported = reportedAdvancements.computeIfAbsent(uuid, k -> ConcurrentHashMap.newKeySet());

        PlayerAdvancements tracker = player.getAdvancements();
        ServerAdvancementManager manager = server.getAdvancements();
        for (AdvancementHolder adv : manager.getAllAdvancements()) {
            Identifier id = adv.id();
            // Advancements outside the two allowed namespaces are never reported.
            if (!ALLOWED_NAMESPACES.contains(id.getNamespace())) continue;
            String fullId = id.getNamespace() + ":" + id.getPath();
            // Ids already sent this session are skipped before progress is read.
            if (reported.contains(fullId)) continue;

            // Returns the player's progress for this advancement, starting a record if none exists
            // yet.
            AdvancementProgress progress = tracker.getOrStartProgress(adv);
            if (progress.isDone()) {
                // Sent as a custom stat with value 1 under the full id. Only finished advancements
                // enter the reported set, so unfinished ones are checked again on every poll.
                core.recordCustom(uuid, username, fullId, 1L);
                reported.add(fullId);
            }
        }
    }
}
