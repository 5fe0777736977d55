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
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fabric's {@link PlatformAdapter}. Bridges the generic core to the Fabric dedicated server.
 *
 * <p>The {@link MinecraftServer} reference is captured on SERVER_STARTED via
 * {@link #attachServer} and cleared on SERVER_STOPPING via {@link #detachServer}.
 */
public final class FabricAdapter implements PlatformAdapter {

    private static final Logger LOG = LoggerFactory.getLogger("Brivarix");

    private final BrivarixConfig config;
    private final PluginLogger logger = new Slf4jLogger();
    private final Scheduler scheduler = new AsyncScheduler();

    /**
     * Volatile because the scheduler thread reads it while server lifecycle callbacks set and
     * clear it. Readers copy it into a local once, so a detach partway through a call cannot cause
     * a null dereference.
     */
    private volatile MinecraftServer server;

    public FabricAdapter(BrivarixConfig config) {
        this.config = config;
    }

    /** Called from SERVER_STARTED once the server is live. */
    public void attachServer(MinecraftServer server) {
        this.server = server;
    }

    /** Called from SERVER_STOPPING so platform calls stop touching a stopping server. */
    public void detachServer() {
        this.server = null;
    }

    @Override
    public PlatformInfo info() {
        String mcVersion = SharedConstants.getCurrentVersion().name();
        // Before attach or after detach, only the server version becomes "unknown"; the Minecraft
        // version comes from constants and is always available.
        String serverVersion = (server != null) ? server.getServerVersion() : "unknown";
        return new PlatformInfo(PlatformInfo.Kind.FABRIC, serverVersion, mcVersion);
    }

    @Override
    public PluginLogger logger() {
        return logger;
    }

    @Override
    public Scheduler scheduler() {
        return scheduler;
    }

    @Override
    public BrivarixConfig config() {
        return config;
    }

    @Override
    public Set<UUID> onlinePlayerUuids() {
        MinecraftServer srv = server;
        // Returns an empty set while no server is attached, so callers never get null.
        if (srv == null) return Collections.emptySet();
        Set<UUID> uuids = new HashSet<>();
        for (ServerPlayer player : srv.getPlayerList().getPlayers()) {
            uuids.add(player.getUUID());
        }
        return uuids;
    }

    @Override
    public long distanceWalkedCm(UUID playerUuid) {
        MinecraftServer srv = server;
        // -1 means "not available", either because there is no server or the player is offline. A
        // real total is never negative, so callers can tell the two apart.
        if (srv == null) return -1L;
        ServerPlayer player = srv.getPlayerList().getPlayer(playerUuid);
        if (player == null) return -1L;
        ServerStatsCounter stats = player.getStats();
        long total = 0L;
        // Sums six movement stats, all in centimetres. Other kinds of travel, such as boats,
        // minecarts, horses or elytra, are not counted. For example, 1200 walked plus 300 sprinted
        // gives 1500.
        total += stats.getValue(Stats.CUSTOM.get(Stats.WALK_ONE_CM));
        total += stats.getValue(Stats.CUSTOM.get(Stats.SPRINT_ONE_CM));
        total += stats.getValue(Stats.CUSTOM.get(Stats.SWIM_ONE_CM));
        total += stats.getValue(Stats.CUSTOM.get(Stats.WALK_UNDER_WATER_ONE_CM));
        total += stats.getValue(Stats.CUSTOM.get(Stats.CLIMB_ONE_CM));
        total += stats.getValue(Stats.CUSTOM.get(Stats.FLY_ONE_CM));
        return total;
    }

    /** TPS, MSPT and per-player ping for the health table. */
    @Override
    public ServerHealth serverHealth() {
        MinecraftServer srv = server;
        if (srv == null) return ServerHealth.unavailable();
        PlayerList list = srv.getPlayerList();
        // Rolling average MSPT -> TPS (capped at 20).
        double mspt = srv.getAverageTickTimeNanos() / 1_000_000.0;
        // Null when no ticks have been measured, which avoids dividing by zero.
        Double tps = (mspt > 0) ? Math.min(20.0, 1000.0 / mspt) : null;
        List<ServerHealth.PlayerPing> players = new ArrayList<>();
        for (ServerPlayer p : list.getPlayers()) {
            // Negative latency is clamped to 0, and players with no connection are reported as 0.
            int ping = p.connection != null ? Math.max(0, p.connection.latency()) : 0;
            players.add(new ServerHealth.PlayerPing(p.getUUID(), p.getName().getString(), ping));
        }
        // The two null slots are health fields this platform does not fill in.
        return new ServerHealth(list.getMaxPlayers(), tps, null,
                null, mspt, players);
    }

    /** The live server, or null while none is attached. */
    public MinecraftServer server() {
        return server;
    }

    /** Username for a UUID, or null if the player isn't online right now. */
    public String usernameOf(UUID uuid) {
        MinecraftServer srv = server;
        if (srv == null) return null;
        Player p = srv.getPlayerList().getPlayer(uuid);
        return p == null ? null : p.getName().getString();
    }

    // -------------------------------------------------------------------------
    // Implementation helpers
    // -------------------------------------------------------------------------

    private static final class Slf4jLogger implements PluginLogger {
        @Override public void info(String m) { LOG.info(m); }
        @Override public void warn(String m) { LOG.warn(m); }
        @Override public void warn(String m, Throwable t) { LOG.warn(m, t); }
        @Override public void error(String m, Throwable t) { LOG.error(m, t); }
        @Override public void debug(String m) { LOG.debug(m); }
    }

    /** {@link Scheduler} backed by one daemon thread for async work. */
    private static final class AsyncScheduler implements Scheduler {
        /**
         * Every task runs on one thread, so a slow task delays all the others, and repeats of the
         * same task never overlap. Being a daemon, the thread does not keep the JVM alive at
         * shutdown.
         */
        private final ScheduledExecutorService exec =
                Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread t = new Thread(r, "brivarix-scheduler");
                    t.setDaemon(true);
                    return t;
                });

        @Override
        public Cancellable repeatAsync(long initialDelayMs, long periodMs, Runnable task) {
            ScheduledFuture<?> f =
                    exec.scheduleAtFixedRate(task, initialDelayMs, periodMs, TimeUnit.MILLISECONDS);
            // cancel(false) does not interrupt a run that is already in progress; it only stops
            // future runs.
            return () -> f.cancel(false);
        }

        @Override
        public void runAsync(Runnable task) {
            exec.execute(task);
        }
    }
}
