package net.brivarix.fabric;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import net.brivarix.common.config.BrivarixConfig;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Loads {@code config/brivarix.json}, writing a default template when the file is missing.
 */
public final class FabricConfigLoader {

    private static final String FILENAME = "brivarix.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Written only when the file is missing, and never merged into an existing file. Its values
     * match the RawConfig defaults, so a fresh install reads the same as the template.
     */
    private static final String TEMPLATE = """
            {
              "_comment": "Brivarix.world config — get your server token at https://statsite.example/dashboard",
              "apiUrl": "https://api.statsite.example",
              "apiToken": "",
              "flushIntervalSeconds": 30,
              "maxBatchSize": 500,
              "heartbeatIntervalSeconds": 10,
              "trackBlocks": true,
              "trackMobs": true,
              "trackDeaths": true,
              "trackTimePlayed": true,
              "trackDistance": true,
              "debugLogging": false,
              "announceAchievements": true
            }
            """;

    /** Shape of the JSON file. */
    private static final class RawConfig {
        /**
         * These field defaults apply to any key missing from the JSON, because Gson leaves missing
         * fields at their initial values.
         */
        String apiUrl                  = "https://api.statsite.example";
        String apiToken                = "";
        int    flushIntervalSeconds    = 30;
        int    maxBatchSize            = 500;
        int    heartbeatIntervalSeconds = 10;
        boolean trackBlocks            = true;
        boolean trackMobs              = true;
        boolean trackDeaths            = true;
        boolean trackTimePlayed        = true;
        boolean trackDistance          = true;
        boolean debugLogging           = false;
        boolean announceAchievements   = true;
    }

    private FabricConfigLoader() {}

    public static Path configPath() {
        return FabricLoader.getInstance().getConfigDir().resolve(FILENAME);
    }

    public static BrivarixConfig loadOrCreate() {
        Path path = configPath();
        if (!Files.exists(path)) {
            writeTemplate(path);
            return fromRaw(new RawConfig());
        }
        try (BufferedReader reader = Files.newBufferedReader(path)) {
            RawConfig raw = GSON.fromJson(reader, RawConfig.class);
            // An empty file makes Gson return null, so all the defaults are used instead.
            if (raw == null) raw = new RawConfig();
            return fromRaw(raw);
        } catch (IOException e) {
            // Written to stderr rather than the logger. A read failure falls back to defaults with
            // an empty token, so the mod does not activate.
            System.err.println("[Brivarix] Failed to read " + path + ": " + e.getMessage());
            return fromRaw(new RawConfig());
        }
    }

    private static BrivarixConfig fromRaw(RawConfig r) {
        return new BrivarixConfig(
                nonBlank(r.apiUrl, "https://api.statsite.example"),
                nonBlank(r.apiToken, ""),
                Duration.ofSeconds(Math.max(5, r.flushIntervalSeconds <= 0 ? 30 : r.flushIntervalSeconds)),
                r.maxBatchSize <= 0 ? 500 : r.maxBatchSize,
                r.trackBlocks, r.trackMobs, r.trackDeaths, r.trackTimePlayed, r.trackDistance,
                r.debugLogging,
                Duration.ofSeconds(Math.max(5, r.heartbeatIntervalSeconds <= 0 ? 10 : r.heartbeatIntervalSeconds)),
                r.announceAchievements);
    }

    private static String nonBlank(String v, String fallback) {
        return (v == null || v.isBlank()) ? fallback : v;
    }

    private static void writeTemplate(Path path) {
        try {
            Files.createDirectories(path.getParent());
            Files.writeString(path, TEMPLATE);
        } catch (IOException e) {
            System.err.println("[Brivarix] Could not write default config to " + path + ": " + e.getMessage());
        }
    }
}
