// Stand-in for Minecraft's MinecraftServer: levels, players, packs, commands, the tick loop and its tasks.
package net.minecraft.server;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.SharedConstants;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.PlayerList;
import net.minecraft.stats.Stats;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.scores.Scoreboard;

import org.slf4j.LoggerFactory;

/**
 * Runs on its own thread, 20 ticks a second; tasks given to {@link #execute} and console lines run
 * on that thread between ticks. What players and the console would see is printed and kept.
 */
public abstract class MinecraftServer {

    /**
     * A fixed spawn here; Minecraft reads the spawn point from the world's level data.
     */
    public static final BlockPos SPAWN = new BlockPos(0, 64, 0);

    private final Path workDir;
    private final PlayerList playerList = new PlayerList(this);
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Scoreboard scoreboard = new Scoreboard();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final PackRepository packRepository;
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final List<String> output = new CopyOnWriteArrayList<>();
    private final long[] tickTimes = new long[100];
    private final CompletableFuture<Void> started = new CompletableFuture<>();
    private final Thread thread = new Thread(this::runServer, "Server thread");
    private volatile boolean running;
    private volatile int tickCount;

    /** A server keeping {@code config/} and {@code world/} under {@code workDir}. */
    protected MinecraftServer(Path workDir) {
        this.workDir = workDir;
        // The built-in registry entries, blocks before the items named after them.
        List.of(Blocks.AIR, Items.AIR, EntityType.PLAYER, Stats.CUSTOM, MobEffects.REGENERATION);
        packRepository = new PackRepository(getWorldPath(LevelResource.DATAPACK_DIR));
        // Each level here is a single biome throughout; Minecraft generates terrain with many
        // biomes.
        addLevel(Level.OVERWORLD, "plains");
        addLevel(Level.NETHER, "nether_wastes");
        addLevel(Level.END, "the_end");
    }

    private void addLevel(ResourceKey<Level> key, String biome) {
        var biomes = BuiltInRegistries.BIOME;
        levels.put(key, new ServerLevel(this, key, biomes.wrapAsHolder(biomes.getOrRegister(Identifier.withDefaultNamespace(biome)))));
    }

    /**
     * Starts the server thread; returns once the mods are initialised, the world's packs loaded,
     * commands registered, SERVER_STARTING and SERVER_STARTED fired.
     */
    public void start() {
        running = true;
        thread.start();
        started.join();
    }

    private void runServer() {
        try {
            FabricLoader.launchServer(workDir);
            // The world's packs: every pack in its datapacks folder is enabled.
            packRepository.reload();
            reloadResources(packRepository.getAvailableIds()).join();
            for (var l : CommandRegistrationCallback.EVENT.listeners()) {
                l.register(commands, new CommandBuildContext(), Commands.CommandSelection.DEDICATED);
            }
            for (var l : ServerLifecycleEvents.SERVER_STARTING.listeners()) l.onServerStarting(this);
            for (var l : ServerLifecycleEvents.SERVER_STARTED.listeners()) l.onServerStarted(this);
            print("Done: stand-in server running in " + workDir.toAbsolutePath());
            started.complete(null);
            for (long next = System.nanoTime(); running; ) {
                // A tick that throws is logged and the loop goes on, unlike Minecraft, which stops
                // the server with a crash report.
                runTask(this::runTick);
                next = Math.max(next + 50_000_000L, System.nanoTime() - 50_000_000L);
                for (long wait; running && (wait = next - System.nanoTime()) > 0; ) {
                    Runnable task = tasks.poll(wait, TimeUnit.NANOSECONDS);
                    if (task != null) runTask(task);
                }
            }
        } catch (Throwable t) {
            running = false;
            started.completeExceptionally(t);
        }
        for (Runnable task; (task = tasks.poll()) != null; ) runTask(task);
    }

    /** One tick: queued tasks, the levels, END_SERVER_TICK; its time feeds the average tick time. */
    protected void runTick() {
        long start = System.nanoTime();
        for (Runnable task; (task = tasks.poll()) != null; ) runTask(task);
        tickCount++;
        for (ServerLevel level : levels.values()) level.tick();
        for (var l : ServerTickEvents.END_SERVER_TICK.listeners()) l.onEndTick(this);
        tickTimes[tickCount % tickTimes.length] = System.nanoTime() - start;
    }

    private void runTask(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            LoggerFactory.getLogger("Minecraft").error("Error on the server thread", e);
        }
    }

    /** Runs one console line on the server thread and returns when it is done. */
    public void console(String line) {
        if (Thread.currentThread() != thread) {
            if (!running) throw new IllegalStateException("The server is not running");
            CompletableFuture<Void> done = new CompletableFuture<>();
            tasks.add(() -> {
                console(line);
                done.complete(null);
            });
            done.join();
            return;
        }
        try {
            handleConsoleInput(line);
        } catch (ArrayIndexOutOfBoundsException e) {
            print("Missing arguments: " + line);
        } catch (RuntimeException e) {
            print("Could not run '" + line + "': " + e.getMessage());
        }
    }

    protected abstract void handleConsoleInput(String line);

    /** Runs a command line (its leading slash optional) for the source. */
    public void runCommand(CommandSourceStack source, String command) {
        try {
            commands.execute(command.startsWith("/") ? command.substring(1) : command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        }
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, PermissionSet.ofLevel(PermissionLevel.OWNERS));
    }

    /** Runs {@code n} ticks at once on the server thread. */
    public void tick(int n) { console("tick " + n); }

    /** SERVER_STOPPING, then the tick loop ends; on the server thread. */
    protected void halt() {
        print("Stopping the server");
        for (var l : ServerLifecycleEvents.SERVER_STOPPING.listeners()) l.onServerStopping(this);
        running = false;
    }

    /** Stops the server (unless a console {@code stop} did) and waits for its thread to end. */
    public void stop() {
        if (running) console("stop");
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public boolean isRunning() { return running; }

    /** A line a player or the console would see: printed and kept. */
    public void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    /** Every line printed so far. */
    public List<String> output() { return List.copyOf(output); }

    /** Waits up to {@code timeoutMs} for a printed line containing {@code text}; the line, or null. */
    public String awaitLine(String text, long timeoutMs) throws InterruptedException {
        for (long end = System.currentTimeMillis() + timeoutMs; System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (String line : output) if (line.contains(text)) return line;
        }
        return null;
    }

    /** Queues a task for the server thread. */
    public void execute(Runnable task) { tasks.add(task); }

    public String getServerVersion() { return SharedConstants.getCurrentVersion().name(); }

    public PlayerList getPlayerList() { return playerList; }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    public Collection<ServerLevel> getAllLevels() { return levels.values(); }

    public Scoreboard getScoreboard() { return scoreboard; }

    public ServerAdvancementManager getAdvancements() { return advancements; }

    public PackRepository getPackRepository() { return packRepository; }

    /** A folder of the world, which is {@code world/}. */
    public Path getWorldPath(LevelResource resource) { return workDir.resolve("world").resolve(resource.id()); }

    /** Mean time of the last 100 ticks. */
    public long getAverageTickTimeNanos() {
        int n = Math.min(tickCount, tickTimes.length);
        long sum = 0;
        for (int i = 0; i < n; i++) sum += tickTimes[i];
        return n == 0 ? 0 : sum / n;
    }

    /** Selects the given packs and loads their advancements again. */
    public CompletableFuture<Void> reloadResources(Collection<String> selectedIds) {
        try {
            packRepository.setSelected(selectedIds);
            advancements.load(packRepository.selectedPackDirs());
            print("Reloaded packs " + packRepository.getSelectedIds() + ": " + advancements.getAllAdvancements().size() + " advancements");
            return CompletableFuture.completedFuture(null);
        } catch (IOException | RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
    }
}
