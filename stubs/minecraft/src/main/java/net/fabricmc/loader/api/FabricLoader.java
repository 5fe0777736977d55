// Stand-in for Fabric Loader: finds fabric.mod.json on the class path and runs the `server` entrypoints.
package net.fabricmc.loader.api;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.event.Event;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FabricLoader {

    private static final Logger LOG = LoggerFactory.getLogger("FabricLoader");
    private static volatile FabricLoader instance = new FabricLoader(Path.of(""));

    private final Path gameDir;

    private FabricLoader(Path gameDir) { this.gameDir = gameDir; }

    public static FabricLoader getInstance() { return instance; }

    public Path getGameDir() { return gameDir; }

    /** {@code config/} under the game directory. */
    public Path getConfigDir() { return gameDir.resolve("config"); }

    /**
     * Starts the mods for a server in {@code gameDir}: every listener left on a Fabric event from an
     * earlier server in this process is dropped, then each {@code fabric.mod.json} on the class
     * path has its {@code server} entrypoints built and run. Mixin configs are listed, not applied.
     */
    public static void launchServer(Path gameDir) throws Exception {
        instance = new FabricLoader(gameDir);
        Event.clearAll();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
            JsonObject mod;
            try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                mod = JsonParser.parseReader(in).getAsJsonObject();
            }
            LOG.info("Loading mod {} {} (mixins not applied by the stand-in: {})",
                    mod.get("id").getAsString(), mod.get("version").getAsString(), mod.get("mixins"));
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has("server")) continue;
            for (JsonElement e : entrypoints.getAsJsonArray("server")) {
                // Only a class name is used: an object's adapter is ignored and Fabric's
                // Class::member form is not supported.
                String name = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
                ((DedicatedServerModInitializer) Class.forName(name, true, loader)
                        .getDeclaredConstructor().newInstance()).onInitializeServer();
            }
        }
    }
}
