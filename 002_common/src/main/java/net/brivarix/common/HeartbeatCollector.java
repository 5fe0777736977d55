package net.brivarix.common;

import java.lang.management.ManagementFactory;

import net.brivarix.common.api.ApiClient;
import net.brivarix.common.platform.PlatformAdapter;
import net.brivarix.common.platform.PlatformInfo;
import net.brivarix.common.platform.ServerHealth;

/** Builds an {@link ApiClient.Heartbeat} from the platform adapter and sends it on each tick. */
final class HeartbeatCollector {
    private static final long BYTES_PER_MB = 1024L * 1024L;
    private final PlatformAdapter platform;
    private final ApiClient api;

    HeartbeatCollector(PlatformAdapter platform, ApiClient api) {
        this.platform = platform;
        this.api = api;
    }

    void tick() {
        ServerHealth h = platform.serverHealth();
        Runtime rt = Runtime.getRuntime();
        // Used heap is total minus free, floored to whole MB: 3,670,016 bytes gives 3.
        long usedMb = (rt.totalMemory() - rt.freeMemory()) / BYTES_PER_MB;
        long maxBytes = rt.maxMemory();
        // An unbounded heap is reported as 0
        long maxMb = (maxBytes == Long.MAX_VALUE) ? 0L : (maxBytes / BYTES_PER_MB);
        // JVM uptime is in milliseconds; integer division truncates, so 1999 ms reports as 1
        // second.
        long uptimeSec = ManagementFactory.getRuntimeMXBean().getUptime() / 1000L;
        PlatformInfo info = platform.info();
        // Both memory figures are clamped to Integer.MAX_VALUE before the int cast, so an
        // oversized heap saturates instead of wrapping negative. The player list is read once into
        // h, so the count and the list come from the same snapshot.
        api.sendHeartbeat(new ApiClient.Heartbeat(h.players().size(), h.playersMax(), h.tps1m(), h.tps5m(),
                h.tps15m(), h.mspt(), uptimeSec, (int) Math.min(usedMb, Integer.MAX_VALUE),
                (int) Math.min(maxMb, Integer.MAX_VALUE), info.minecraftVersion(),
                info.kind().name().toLowerCase(), BuildInfo.version(), h.players()));
    }
}
