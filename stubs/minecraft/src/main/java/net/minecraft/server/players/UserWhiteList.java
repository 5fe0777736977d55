// Stand-in for UserWhiteList (Minecraft); only what Brivarix uses.
package net.minecraft.server.players;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;

public class UserWhiteList {

    private final MinecraftServer server;
    private final Map<UUID, UserWhiteListEntry> entries = new ConcurrentHashMap<>();

    public UserWhiteList(MinecraftServer server) { this.server = server; }

    public void add(UserWhiteListEntry entry) {
        // Entries live only in memory here; Minecraft saves the whitelist to a file.
        entries.put(entry.user().id(), entry);
        server.print("Added " + entry.user().name() + " to the whitelist");
    }

    public void remove(NameAndId user) {
        if (entries.remove(user.id()) != null) server.print("Removed " + user.name() + " from the whitelist");
    }
}
