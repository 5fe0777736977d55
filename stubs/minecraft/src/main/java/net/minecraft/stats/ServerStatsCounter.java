// Stand-in for ServerStatsCounter (Minecraft); only what Brivarix uses.
package net.minecraft.stats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServerStatsCounter {

    private final Map<Stat<?>, Integer> values = new ConcurrentHashMap<>();

    public int getValue(Stat<?> stat) { return values.getOrDefault(stat, 0); }

    public void setValue(Stat<?> stat, int value) { values.put(stat, value); }

    public void increment(Stat<?> stat, int amount) { values.merge(stat, amount, Integer::sum); }
}
