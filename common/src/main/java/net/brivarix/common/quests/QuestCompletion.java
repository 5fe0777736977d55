package net.brivarix.common.quests;

import java.util.UUID;

/**
 * A completed quest waiting to be shown to its player.
 *
 * <p>{@code playerUuid}, {@code questId} and {@code periodStart} identify the completion when
 * it is acked; {@code type} is {@code "daily"} or {@code "weekly"}.
 */
public record QuestCompletion(UUID playerUuid, long questId, String periodStart,
                              long completedAt, String slug, String type, String name,
                              String description, String icon, int rewardXp) {}
