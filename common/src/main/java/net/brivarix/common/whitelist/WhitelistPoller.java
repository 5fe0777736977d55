package net.brivarix.common.whitelist;

import java.util.ArrayList;
import java.util.List;

import net.brivarix.common.api.ApiClient;
import net.brivarix.common.platform.PluginLogger;

/**
 * Applies the backend's pending whitelist actions through a {@link WhitelistApplier} and acks
 * the ids it applied. An action that failed is not acked, so the backend offers it again.
 */
public final class WhitelistPoller {
    private final ApiClient api;
    private final WhitelistApplier applier;
    private final PluginLogger logger;

    public WhitelistPoller(ApiClient api, WhitelistApplier applier, PluginLogger logger) {
        this.api = api;
        this.applier = applier;
        this.logger = logger;
    }

    /** One fetch, apply and ack round. */
    public void poll() {
        List<String> applied = new ArrayList<>();
        for (WhitelistAction action : api.fetchPendingWhitelist()) {
            // Each action is tried on its own, so one failure does not stop the rest. Actions are
            // applied in the order fetched, so an add then a remove for one player run in that
            // order.
            try {
                applier.apply(action);
                applied.add(action.id());
            } catch (Exception e) {
                logger.warn("Whitelist " + action.action() + " of " + action.username() + " failed", e);
            }
        }
        // Sent even when nothing was applied, with an empty list.
        if (!api.ackWhitelist(applied)) {
            logger.warn("Whitelist ack failed for " + applied.size() + " actions; they will come again.");
        }
    }
}
