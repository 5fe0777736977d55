/*
 * Forwards Fabric connection events to the shared core: JOIN passes the player's UUID and name to
 * onPlayerJoin, and DISCONNECT passes the UUID to onPlayerQuit.
 */
package net.brivarix.fabric.listeners;

import net.brivarix.common.BrivarixCore;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.level.ServerPlayer;

/**
 * Bridges platform-specific player join/quit events to the shared
 * {@link BrivarixCore}.
 */
public final class FabricEventBridge {
    private final BrivarixCore core;

    public FabricEventBridge(BrivarixCore core) {
        this.core = core;
    }

    /**
     * Call once; every call adds another pair of handlers to both events.
     */
    public void registerAll() {
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            ServerPlayer p = handler.player;
            core.onPlayerJoin(p.getUUID(), p.getName().getString());
        });

        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            ServerPlayer p = handler.player;
            core.onPlayerQuit(p.getUUID());
        });
    }
}
