/*
 * Connects the shared platform interface to a running Minecraft server. It holds the config, a
 * logger and a background scheduler, all built at construction, plus a server reference that
 * callers set with attachServer and clear with detachServer. While no server is attached, the
 * server-backed queries return an empty or sentinel result: an empty set, -1, null, unavailable
 * health or an "unknown" version. Player lookups go through the server's player list, distance
 * sums several movement statistics, and health derives TPS from average tick time. Scheduled work
 * runs on one daemon thread, separate from the game thread.
 */
package net.brivarix.fabric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.brivarix.common.config.BrivarixConfig;
import net.brivarix.common.platform.PlatformAdapter;
import net.brivarix.common.platform.PlatformInfo;
import net.brivarix.common.platform.PluginLogger;
import net.brivarix.common.platform.Scheduler;
import net.brivarix.common.platform.ServerHealth;
import net.minecraft.SharedConstants;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stats;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FabricAdapter implements PlatformAdapter {

    /**
     * One named logger backs both the Slf4jLogger methods and the LOG::info debug sink.
     */
    private static final Logger LOG = LoggerFactory.getLogger("Brivarix");

    private final BrivarixConfig config;
    private final PluginLogger logger;
    /**
     * The scheduler exists from construction, whether or not a server is attached, so tasks can
     * run against a null server.
     */
    private final Scheduler scheduler = new AsyncScheduler();
    /**
     * Volatile so that a thread other than the caller of attachServer/detachServer, such as the
     * scheduler thread, sees the latest reference.
     */
    private volatile MinecraftServer server;

    public FabricAdapter(BrivarixConfig config) {
        this.config = config;
        // Debug messages are written at info level, and only while debugLogging is on.
        this.logger = new Slf4jLogger(config.debugLogging(), LOG::info);
    }

    /**
     * Until this is called, every query below returns its no-server result.
     */
    public void attachServer(MinecraftServer server) { this.server = server; }

    /**
     * Tasks already scheduled keep running after detaching; they just get the no-server results.
     */
    public void detachServer() { this.server = null; }

    @Override public PlatformInfo info() {
        String mcVersion = SharedConstants.getCurrentVersion().name();
        // The Minecraft version comes from game constants and is always available, but the server
        // version needs an attached server.
        String serverVersion = server != null ? server.getServerVersion() : "unknown";
        return new PlatformInfo(PlatformInfo.Kind.FABRIC, serverVersion, mcVersion);
    }

    @Override public PluginLogger logger() { return logger; }

    @Override public Scheduler scheduler() { return scheduler; }

    @Override public BrivarixConfig config() { return config; }

    @Override public Set<UUID> onlinePlayerUuids() {
        // Copying the field once keeps a concurrent detachServer from nulling it between the check
        // and the use.
        MinecraftServer srv = server;
        if (srv == null) return Collections.emptySet();
        // Each call builds a new set, so callers get a snapshot of who was online at that moment.
        Set<UUID> uuids = new HashSet<>();
        for (ServerPlayer player : srv.getPlayerList().getPlayers()) {
            uuids.add(player.getUUID());
        }
        return uuids;
    }

    @Override public long distanceWalkedCm(UUID playerUuid) {
        MinecraftServer srv = server;
        // -1 separates "no server or player offline" from a real distance of zero.
        if (srv == null) return -1L;
        ServerPlayer player = srv.getPlayerList().getPlayer(playerUuid);
        if (player == null) return -1L;
        ServerStatsCounter stats = player.getStats();
        long total = 0L;
        // Surface, sprint, swim, underwater, climb and fly distances.
        total += stats.getValue(Stats.CUSTOM.get(Stats.WALK_ONE_CM));
        total += stats.getValue(Stats.CUSTOM.get(Stats.SPRINT_ONE_CM));
        total += stats.getValue(Stats.CUSTOM.get(Stats.SWIM_ONE_CM));
        total += stats.getValue(Stats.CUSTOM.get(Stats.WALK_UNDER_WATER_ONE_CM));
        total += stats.getValue(Stats.CUSTOM.get(Stats.CLIMB_ONE_CM));
        total += stats.getValue(Stats.CUSTOM.get(Stats.FLY_ONE_CM));
        // All six counters are in centimetres and summed into a long, e.g. 1200 walked plus 300
        // sprinted gives 1500.
        return total;
    }

    @Override public ServerHealth serverHealth() {
        MinecraftServer srv = server;
        if (srv == null) return ServerHealth.unavailable();
        PlayerList list = srv.getPlayerList();

        // Tick time comes from the server; TPS is derived from it.
        // System metrics are not available here and are reported as null.
        double mspt = srv.getAverageTickTimeNanos() / 1_000_000.0;
        // For example, a 50 ms average gives 20 TPS, 100 ms gives 10, and 25 ms would give 40 but
        // is capped at 20; a zero tick time yields null instead of dividing by zero.
        Double tps = (mspt > 0) ? Math.min(20.0, 1000.0 / mspt) : null;

        List<ServerHealth.PlayerPing> players = new ArrayList<>();
        for (ServerPlayer p : list.getPlayers()) {
            // A player without a connection reports ping 0, and a negative latency is clamped to
            // 0.
            int ping = p.connection != null ? Math.max(0, p.connection.latency()) : 0;
            players.add(new ServerHealth.PlayerPing(
                    p.getUUID(), p.getName().getString(), ping));
        }
        // mspt is passed even when tps is null, so callers can still see a zero tick time.
        return new ServerHealth(list.getMaxPlayers(), tps, null, null, mspt, players);
    }

    /**
     * Returns the raw reference, which is null before attachServer or after detachServer.
     */
    public MinecraftServer server() { return server; }

    @Override
    public String usernameOf(UUID uuid) {
        MinecraftServer srv = server;
        // Null means either no server is attached or the player is not online.
        if (srv == null) return null;
        net.minecraft.world.entity.player.Player p =
                srv.getPlayerList().getPlayer(uuid);
        return p == null ? null : p.getName().getString();
    }

    /**
     * SLF4J-backed logger; debug output goes to the info sink when enabled.
     */
    static final class Slf4jLogger implements PluginLogger {
        private final boolean debugEnabled;
        private final java.util.function.Consumer<String> infoSink;
        /**
         * The sink lets debug messages be routed to any consumer; this adapter passes LOG::info.
         */
        Slf4jLogger(boolean debugEnabled, java.util.function.Consumer<String> infoSink) {
            this.debugEnabled = debugEnabled;
            this.infoSink = infoSink;
        }
        @Override public void info(String m) { LOG.info(m); }
        @Override public void warn(String m) { LOG.warn(m); }
        @Override public void warn(String m, Throwable t) { LOG.warn(m, t); }
        @Override public void error(String m, Throwable t) { LOG.error(m, t); }
        /**
         * The flag is copied once at construction, so later config changes don't toggle debug
         * output on an existing logger.
         */
        @Override public void debug(String m) { if (debugEnabled) infoSink.accept("[debug] " + m); }
    }

    /**
     * Single-thread scheduled executor on a daemon thread for background work.
     */
    private static final class AsyncScheduler implements Scheduler {
        /**
         * A single thread runs tasks one at a time, so a slow task delays every other scheduled or
         * submitted task.
         */
        private final ScheduledExecutorService exec =
                Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread t = new Thread(r, "brivarix-scheduler");
                    t.setDaemon(true);
                    return t;
                });

        /**
         * At fixed rate, a run that overruns its period delays the next one rather than
         * overlapping it; if the task throws, later runs are suppressed.
         */
        @Override public Cancellable repeatAsync(long initialDelayMs, long periodMs, Runnable task) {
            ScheduledFuture<?> f = exec.scheduleAtFixedRate(
                    task, initialDelayMs, periodMs, TimeUnit.MILLISECONDS);
            // cancel(false) stops future runs but lets a run already in progress finish.
            return () -> f.cancel(false);
        }

        /**
         * One-off tasks share the same thread and queue behind any repeating task that is running.
         */
        @Override public void runAsync(Runnable task) { exec.execute(task); }
    }
}
