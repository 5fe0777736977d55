package net.brivarix.common.api;

import java.util.UUID;

/**
 * One custom advancement unlocked by a player; {@code timestamp} is in epoch seconds.
 */
public record UnlockEvent(UUID playerUuid, String username, String slug, long timestamp) {}
