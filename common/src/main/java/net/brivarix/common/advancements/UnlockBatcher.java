package net.brivarix.common.advancements;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.brivarix.common.api.ApiClient;
import net.brivarix.common.api.UnlockEvent;
import net.brivarix.common.platform.PluginLogger;

/**
 * Queues custom advancement unlocks until the next flush. Each player and slug is taken once
 * while the server runs, so a detector firing again does not resend it.
 */
public class UnlockBatcher {
    private final ApiClient api;
    private final PluginLogger log;
    /**
     * Keys have the form uuid + "/" + slug and are never cleared, so an unlock whose send was
     * dropped is not queued again for the rest of the run.
     */
    private final Set<String> taken = new HashSet<>();
    private List<UnlockEvent> queued = new ArrayList<>();

    public UnlockBatcher(ApiClient api, PluginLogger log) {
        this.api = api;
        this.log = log;
    }

    /** Queues the unlock; false for a blank slug or a player and slug already taken. */
    public synchronized boolean queue(UUID playerUuid, String username, String slug) {
        if (slug == null || slug.isBlank()) return false;
        if (!taken.add(playerUuid + "/" + slug)) return false;
        // The timestamp is in epoch seconds and taken when the unlock is queued, not when it is
        // sent.
        queued.add(new UnlockEvent(playerUuid, username, slug, System.currentTimeMillis() / 1000L));
        return true;
    }

    /** Sends the queued unlocks and clears the queue; a refused send is dropped. */
    public void flush() {
        List<UnlockEvent> batch;
        // The queue is swapped under the lock and sent outside it, so queue() is not blocked while
        // the HTTP retries run.
        synchronized (this) {
            batch = queued;
            queued = new ArrayList<>();
        }
        if (!api.sendUnlocks(batch)) log.debug("Dropped " + batch.size() + " unlocks.");
    }
}
