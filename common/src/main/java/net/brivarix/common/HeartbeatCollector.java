package net.brivarix.common;

import java.lang.management.ManagementFactory;
import java.util.function.Supplier;

import net.brivarix.common.api.ApiClient;
import net.brivarix.common.platform.PlatformAdapter;
import net.brivarix.common.platform.PlatformInfo;
import net.brivarix.common.platform.ServerHealth;

/**
 * Builds and sends the once-per-interval server heartbeat. It reads live health and
 * capacity off the {@link PlatformAdapter} and hands a {@link ApiClient.Heartbeat} to
 * the client.
 */
final class HeartbeatCollector {
    /**
     * Binary megabytes: 1,073,741,824 bytes reports as 1024.
     */
    private static final long BYTES_PER_MB = 1024L * 1024L;

    private final PlatformAdapter platform;
    private final ApiClient api;
    // Resolves the datapack version at send time (not snapshotted at construction), so a
    // version set after the collector is built is still reported on the next heartbeat.
    private final Supplier<String> datapackVersion;

    HeartbeatCollector(PlatformAdapter platform, ApiClient api, Supplier<String> datapackVersion) {
        this.platform = platform;
        this.api = api;
        this.datapackVersion = datapackVersion;
    }

    void tick() {
        ServerHealth h = platform.serverHealth();

        Runtime rt = Runtime.getRuntime();
        // Used heap is the allocated heap minus its free part, not the ceiling; 512 MB total with
        // 128 MB free reports 384.
        long usedMb = (rt.totalMemory() - rt.freeMemory()) / BYTES_PER_MB;
        long maxBytes = rt.maxMemory();
        // Runtime.maxMemory() returns Long.MAX_VALUE when there is no configured ceiling.
        long maxMb = maxBytes == Long.MAX_VALUE ? 0L : maxBytes / BYTES_PER_MB;

        long uptimeSec = ManagementFactory.getRuntimeMXBean().getUptime() / 1000L;

        PlatformInfo info = platform.info();
        String datapack = datapackVersion.get();
        api.sendHeartbeat(new ApiClient.Heartbeat(
                h.players().size(),
                h.playersMax(),
                h.tps1m(),
                h.tps5m(),
                h.tps15m(),
                h.mspt(),
                uptimeSec,
                (int) Math.min(usedMb, Integer.MAX_VALUE),
                (int) Math.min(maxMb, Integer.MAX_VALUE),
                info.minecraftVersion(),
                info.kind().name().toLowerCase(),
                BuildInfo.version(),
                // null-safe: never send a null version
                datapack == null ? "" : datapack,
                h.players()));
    }
}
