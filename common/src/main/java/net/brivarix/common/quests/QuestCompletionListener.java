package net.brivarix.common.quests;

/**
 * Receives the quest completions that {@link QuestCompletionPoller} has not yet delivered to
 * the player, e.g. to show a toast.
 */
public interface QuestCompletionListener {
    /** Called once per completion per session, from the poller's thread. */
    void onQuestCompleted(QuestCompletion completion);
}
