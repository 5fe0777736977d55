package net.brivarix.common.whitelist;

import java.util.UUID;

/**
 * A pending whitelist change from the backend. {@code action} is {@code "add"} or
 * {@code "remove"}; {@code id} is sent back in the ack once applied.
 */
public record WhitelistAction(String id, UUID playerUuid, String username, String action) {}
