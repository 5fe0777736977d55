// Stand-in for Fabric API's Event: a list of listeners that the stand-in server fires.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fabric's Event has invoker(); this one exposes listeners().
 */
public final class Event<T> {

    private static final List<Event<?>> ALL = new CopyOnWriteArrayList<>();

    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public Event() { ALL.add(this); }

    public void register(T listener) { listeners.add(listener); }

    public List<T> listeners() { return listeners; }

    /** Drops every listener of every event, so a new server in the same process starts clean. */
    public static void clearAll() {
        for (Event<?> e : ALL) e.listeners.clear();
    }
}
