package net.brivarix.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Build metadata of this jar, read from the Maven-filtered {@code brivarix-build.properties}.
 */
public final class BuildInfo {
    /**
     * Loaded once at class initialisation. A missing or unreadable resource fixes the version at
     * "unknown" for the life of the process.
     */
    private static final String VERSION = load();

    private BuildInfo() {}

    /** The Maven project version, or "unknown" when the resource is missing. */
    public static String version() {
        return VERSION;
    }

    private static String load() {
        Properties props = new Properties();
        try (InputStream in = BuildInfo.class.getResourceAsStream("/brivarix-build.properties")) {
            if (in != null) props.load(in);
        } catch (IOException ignored) {
            // fall through to "unknown"
        }
        return props.getProperty("version", "unknown");
    }
}
