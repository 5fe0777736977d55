package net.brivarix.common.advancements;

/**
 * Receives the backend-served unlocks that {@link AdvancementUnlockPoller} has not yet
 * delivered to the player, e.g. to show a toast and a chat line.
 */
public interface AdvancementUnlockListener {
    /** Called once per unlock per session, from the poller's thread. */
    void onAdvancementUnlocked(AdvancementUnlock unlock);
}
