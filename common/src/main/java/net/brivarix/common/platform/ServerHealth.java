package net.brivarix.common.platform;

import java.util.List;
import java.util.UUID;

/**
 * Server health sampled for the heartbeat. TPS and MSPT values are null when the platform
 * cannot measure them.
 */
public record ServerHealth(int playersMax,
                           Double tps1m,
                           Double tps5m,
                           Double tps15m,
                           Double mspt,
                           List<PlayerPing> players) {

    /** One online player and the latency of its connection. */
    public record PlayerPing(UUID uuid, String name, int pingMs) {}

    /** Health with no measurements and no players, for when no server is attached. */
    public static ServerHealth unavailable() {
        // A playersMax of 0 with null measurements means nothing was measured, not a full or
        // lagging server. The empty player list is immutable.
        return new ServerHealth(0, null, null, null, null, List.of());
    }
}
