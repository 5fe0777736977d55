package net.brivarix.common.platform;

/**
 * Logging sink supplied by the platform wrapper.
 */
public interface PluginLogger {

    void info(String message);

    void warn(String message);

    void warn(String message, Throwable t);

    /**
     * QuestCompletionPoller reports any exception from a poll round through this.
     */
    void error(String message, Throwable t);

    /** Verbose output; the platform decides whether it is shown. */
    void debug(String message);
}
