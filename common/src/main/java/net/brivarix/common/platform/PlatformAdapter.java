package net.brivarix.common.platform;

import java.util.Set;
import java.util.UUID;

import net.brivarix.common.config.BrivarixConfig;

/**
 * What the core needs from the server platform it runs on. A platform wrapper implements it
 * once and hands it to {@link net.brivarix.common.BrivarixCore}.
 */
public interface PlatformAdapter {

    /**
     * Supplies the kind and versions that the heartbeat reports.
     */
    PlatformInfo info();

    PluginLogger logger();

    Scheduler scheduler();

    /**
     * Called on every SessionTracker tick rather than cached there.
     */
    BrivarixConfig config();

    /** UUIDs of the players online right now. */
    Set<UUID> onlinePlayerUuids();

    /** Total distance the player has moved, in centimetres; -1 when it is not known. */
    long distanceWalkedCm(UUID playerUuid);

    /** Live health and capacity of the server, for the heartbeat. */
    ServerHealth serverHealth();

    /** Name of an online player, or {@code null} when the player is not online. */
    String usernameOf(UUID uuid);
}
