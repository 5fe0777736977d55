package net.brivarix.common.quests;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.brivarix.common.api.ApiClient;
import net.brivarix.common.platform.PluginLogger;

/**
 * Fetches the online players' pending quest completions from the backend, hands each new one to
 * the {@link QuestCompletionListener} and acks them as seen.
 *
 * <p>Same shape as the advancement unlock poller: the completions delivered to a player (quest
 * id and period start) are remembered until {@link #forget} (on disconnect).
 */
public final class QuestCompletionPoller {
    private final ApiClient api;
    private final Supplier<List<UUID>> players;
    private final QuestCompletionListener listener;
    private final PluginLogger logger;
    // Concurrent because polls may overlap; a completion is claimed by the add that succeeds.
    private final Map<UUID, Set<String>> delivered = new ConcurrentHashMap<>();

    public QuestCompletionPoller(ApiClient api, Supplier<List<UUID>> players,
                                 QuestCompletionListener listener, PluginLogger logger) {
        this.api = api;
        this.players = players;
        this.listener = listener;
        this.logger = logger;
    }

    /** One fetch, deliver and ack round for the players online now. */
    public void poll() {
        try {
            List<UUID> online = players.get();
            // With nobody online, no request is sent at all, neither the fetch nor the ack.
            if (online.isEmpty()) return;
            List<QuestCompletion> seen = new ArrayList<>();
            for (QuestCompletion c : api.fetchQuestCompletions(online)) {
                // The key is quest id plus period start, so the same quest in a later period gets
                // a new key and is shown again.
                String key = c.questId() + "@" + c.periodStart();
                // The player's set is created on their first completion, and add returning false
                // suppresses a repeat.
                if (delivered.computeIfAbsent(c.playerUuid(), k -> ConcurrentHashMap.newKeySet()).add(key)) {
                    listener.onQuestCompleted(c);
                }
                // Already-delivered ones are acked again, in case an earlier ack was lost.
                seen.add(c);
            }
            // An empty list is also sent when the fetch returned no completions.
            if (!api.markQuestCompletionsSeen(seen)) {
                logger.warn("Quest-seen ack failed for " + seen.size() + " completions; will retry.");
            }
        } catch (Exception e) {
            // Catching everything means a failed round is logged instead of being thrown to the
            // caller.
            logger.error("Unexpected error in quest completion poll", e);
        }
    }

    /** Drops what was delivered to {@code playerUuid}, so it may be shown again next session. */
    public void forget(UUID playerUuid) {
        delivered.remove(playerUuid);
    }
}
