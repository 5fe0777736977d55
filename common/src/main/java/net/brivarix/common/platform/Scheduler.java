package net.brivarix.common.platform;

/**
 * Background task scheduler supplied by the platform wrapper. Tasks run off the game thread.
 */
public interface Scheduler {

    /** Runs {@code task} every {@code periodMs} after {@code initialDelayMs}, until cancelled. */
    Cancellable repeatAsync(long initialDelayMs, long periodMs, Runnable task);

    /** Runs {@code task} once, as soon as possible. */
    void runAsync(Runnable task);

    /** Handle of a repeating task. */
    interface Cancellable {
        /**
         * Stops further runs of the repeating task; repeatAsync offers no other way to end it.
         */
        void cancel();
    }
}
