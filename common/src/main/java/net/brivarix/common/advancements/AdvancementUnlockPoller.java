package net.brivarix.common.advancements;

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
 * Fetches the online players' unshown unlocks from the backend, hands each new one to the
 * {@link AdvancementUnlockListener} and acks them as shown.
 *
 * <p>The slugs delivered to a player are remembered until {@link #forget} (on disconnect), so an
 * unlock whose ack failed and comes back again is not shown twice in one session.
 */
public final class AdvancementUnlockPoller {
    private final ApiClient api;
    private final Supplier<List<UUID>> players;
    private final AdvancementUnlockListener listener;
    private final PluginLogger logger;
    // Polls may overlap (each one runs on its own async task), so the sets are concurrent and a
    // slug is claimed by the add that succeeds.
    private final Map<UUID, Set<String>> delivered = new ConcurrentHashMap<>();

    public AdvancementUnlockPoller(ApiClient api, Supplier<List<UUID>> players,
                                   AdvancementUnlockListener listener, PluginLogger logger) {
        this.api = api;
        this.players = players;
        this.listener = listener;
        this.logger = logger;
    }

    /** One fetch, deliver and ack round for the players online now. */
    public void poll() {
        try {
            List<UUID> online = players.get();
            // Nobody online: no request at all.
            if (online.isEmpty()) return;
            List<AdvancementUnlock> shown = new ArrayList<>();
            for (AdvancementUnlock u : api.fetchAdvancementUnlocks(online)) {
                // computeIfAbsent creates the per-player set atomically. add returns false once
                // this poll or an overlapping one has claimed the slug, so the listener fires once
                // per slug per session.
                if (delivered.computeIfAbsent(u.playerUuid(), k -> ConcurrentHashMap.newKeySet()).add(u.slug())) {
                    listener.onAdvancementUnlocked(u);
                }
                // Already-delivered ones are acked again, in case an earlier ack was lost.
                shown.add(u);
            }
            // A failed ack leaves the delivered sets unchanged, so unlocks that come back on a
            // later poll are acked again without being shown.
            if (!api.markAdvancementsShown(shown)) {
                logger.warn("Advancement-shown ack failed for " + shown.size() + " unlocks; will retry.");
            }
        } catch (Exception e) {
            // An exception from the fetch or the listener ends the round before the ack. A slug
            // already added to delivered stays there, so it is not shown again this session.
            logger.error("Unexpected error in advancement unlock poll", e);
        }
    }

    /** Drops what was delivered to {@code playerUuid}, so it may be shown again next session. */
    public void forget(UUID playerUuid) {
        // After this, an unlock that is still unacked on the backend would be shown again on the
        // next poll for this player.
        delivered.remove(playerUuid);
    }
}
