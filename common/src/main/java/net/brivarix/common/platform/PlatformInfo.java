package net.brivarix.common.platform;

/**
 * Which platform the core runs on and its versions, as reported in the heartbeat.
 */
public record PlatformInfo(Kind kind, String serverVersion, String minecraftVersion) {

    /** Supported platforms; the lower-cased name is sent as the heartbeat's platform. */
    public enum Kind { FABRIC }
}
