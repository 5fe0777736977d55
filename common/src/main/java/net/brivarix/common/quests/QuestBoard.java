package net.brivarix.common.quests;

import java.util.List;

/**
 * A player's quest progress for the in-world board: whether the account is linked, and the
 * daily and weekly quests.
 */
public record QuestBoard(boolean verified, List<QuestLine> daily, List<QuestLine> weekly) {

    /** One quest on the board, with its progress towards {@code target}. */
    public record QuestLine(String slug, String name, String description,
                            long progress, long target, boolean completed, int rewardXp) {}
}
