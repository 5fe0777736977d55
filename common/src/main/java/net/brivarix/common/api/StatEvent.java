package net.brivarix.common.api;

import java.util.UUID;

/**
 * One aggregated stat delta for a player; {@code timestamp} is in epoch seconds.
 */
public record StatEvent(UUID playerUuid, String eventType, long value, long timestamp) {}
