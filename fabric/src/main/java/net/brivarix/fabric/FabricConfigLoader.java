/*
 * Reads the JSON config from the loader's config directory into a BrivarixConfig, first writing a
 * template with default values if no file exists. Gson parses the file into RawConfig, whose field
 * initialisers supply the value of any missing key. fromRaw then checks each value, covering blank
 * strings, non-positive batch size and interval fields, and turns seconds into Durations. Read,
 * parse and template-write errors are printed to stderr, and a config built from defaults is
 * returned.
 */
package net.brivarix.fabric;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import net.brivarix.common.config.BrivarixConfig;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Loads / writes `config/brivarix.json`.
 */
public final class FabricConfigLoader {

    /**
     * The name is resolved against the loader's config directory, not the server's working
     * directory.
     */
    private static final String FILENAME = "brivarix.json";

    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    /** 1s floor for polling intervals. */
    private static final int MIN_INTERVAL_SECONDS = 1;

    /**
     * Static methods only; the class is never instantiated.
     */
    private FabricConfigLoader() {}

    public static Path configPath() {
        return FabricLoader.getInstance().getConfigDir().resolve(FILENAME);
    }

    /**
     * Reads the config, writing a defaults template on first run.
     */
    public static BrivarixConfig loadOrCreate() {
        Path path = configPath();
        // On first run the defaults are returned directly, without reading back the file just
        // written.
        if (!Files.exists(path)) {
            writeTemplate(path);
            return fromRaw(new RawConfig());
        }
        try (BufferedReader reader = Files.newBufferedReader(path)) {
            // Gson creates RawConfig through its no-argument constructor, so initialisers stay in
            // place for omitted keys, and unknown keys such as the template's _comment are
            // ignored.
            RawConfig raw = GSON.fromJson(reader, RawConfig.class);
            // fromJson returns null for an empty file, so this keeps fromRaw from getting null.
            if (raw == null) raw = new RawConfig();
            return fromRaw(raw);
        } catch (IOException | JsonParseException e) {
            // Logged via stderr: the PluginLogger isn't wired until after this returns.
            System.err.println("[Brivarix] Failed to read " + path + ": " + e.getMessage());
            // An unreadable or malformed file falls back to defaults and is not overwritten.
            return fromRaw(new RawConfig());
        }
    }

    private static BrivarixConfig fromRaw(RawConfig r) {
        // Booleans pass straight through. A blank apiUrl falls back to the default, and a
        // maxBatchSize of 0 or -5 becomes 500.
        return new BrivarixConfig(
                nonBlank(r.apiUrl, "https://api.portal.example"),
                nonBlank(r.apiToken, ""),
                Duration.ofSeconds(clampInterval("flushIntervalSeconds", r.flushIntervalSeconds, 30)),
                r.maxBatchSize <= 0 ? 500 : r.maxBatchSize,
                r.trackBlocks,
                r.trackMobs,
                r.trackDeaths,
                r.trackTimePlayed,
                r.trackDistance,
                r.debugLogging,
                Duration.ofSeconds(clampInterval("heartbeatIntervalSeconds", r.heartbeatIntervalSeconds, 10)),
                Duration.ofSeconds(clampInterval("statsPollSeconds", r.statsPollSeconds, 5)),
                r.announceAchievements,
                r.telemetryEnabled);
    }

    /**
     * Validates a polling-interval field. Non-positive means "unset" and yields
     * {@code fallback}; a positive value below {@link #MIN_INTERVAL_SECONDS} is
     * clamped up with a warning.
     */
    private static int clampInterval(String field, int configured, int fallback) {
        // Zero or negative means unset, e.g. heartbeatIntervalSeconds 0 becomes max(1, 10) = 10
        // and statsPollSeconds -3 becomes 5.
        if (configured <= 0) return Math.max(MIN_INTERVAL_SECONDS, fallback);
        if (configured < MIN_INTERVAL_SECONDS) {
            System.err.println("[Brivarix] " + field + "=" + configured +
                    " is below the " + MIN_INTERVAL_SECONDS + "s minimum — using " +
                    MIN_INTERVAL_SECONDS + "s.");
            return MIN_INTERVAL_SECONDS;
        }
        // Values at or above the floor are kept, e.g. 30 stays 30 seconds.
        return configured;
    }

    private static String nonBlank(String v, String fallback) {
        // Whitespace-only values also count as blank, as does a JSON null.
        return (v == null || v.isBlank()) ? fallback : v;
    }

    private static void writeTemplate(Path path) {
        try {
            // Creating parent directories first lets the first run succeed when the config
            // directory does not exist yet.
            Files.createDirectories(path.getParent());
            Files.writeString(path, """
                    {
                      "_comment": "portal.example config — get your server token at https://portal.example/dashboard",
                      "apiUrl": "https://api.portal.example",
                      "apiToken": "",
                      "flushIntervalSeconds": 30,
                      "maxBatchSize": 500,
                      "heartbeatIntervalSeconds": 10,
                      "statsPollSeconds": 5,
                      "trackBlocks": true,
                      "trackMobs": true,
                      "trackDeaths": true,
                      "trackTimePlayed": true,
                      "trackDistance": true,
                      "debugLogging": false,
                      "announceAchievements": true,
                      "telemetryEnabled": false
                    }
                    """);
        } catch (IOException e) {
            // The failure is not fatal; defaults are still used, and the next start tries again
            // because the file is still missing.
            System.err.println("[Brivarix] Could not write default config to " + path + ": " + e.getMessage());
        }
    }

    /** Raw JSON shape; fields keep their defaults when a key is missing. */
    private static final class RawConfig {
        /**
         * These initialisers are the values for missing keys and match both the fromRaw fallbacks
         * and the template, so changing a default means changing all three.
         */
        String apiUrl = "https://api.portal.example";
        String apiToken = "";
        int flushIntervalSeconds = 30;
        /**
         * A value of 0 or less here is replaced with 500 by fromRaw.
         */
        int maxBatchSize = 500;
        int heartbeatIntervalSeconds = 10;
        int statsPollSeconds = 5;
        boolean trackBlocks = true;
        boolean trackMobs = true;
        boolean trackDeaths = true;
        boolean trackTimePlayed = true;
        boolean trackDistance = true;
        boolean debugLogging = false;
        boolean announceAchievements = true;
        boolean telemetryEnabled = false;
    }
}
