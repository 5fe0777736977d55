// Stand-in for PlayerList (Minecraft); only what Brivarix uses.
package net.minecraft.server.players;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {

    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final UserWhiteList whiteList;
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();

    public PlayerList(MinecraftServer server) {
        this.server = server;
        this.whiteList = new UserWhiteList(server);
    }

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer p : players) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getName().getString().equalsIgnoreCase(name)) return p;
        return null;
    }

    /**
     * Fixed at 20 in this stub; Minecraft takes the limit from the server's max-players setting.
     */
    public int getMaxPlayers() { return 20; }

    public UserWhiteList getWhiteList() { return whiteList; }

    public boolean isOp(UUID uuid) { return ops.contains(uuid); }

    /**
     * Only the UUID is kept, and only in memory; Minecraft's op saves the user to the operator
     * list file and resends the player's command permissions.
     */
    public void op(NameAndId user) {
        ops.add(user.id());
        server.print("Made " + user.name() + " a server operator");
    }

    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        broadcastSystemMessage(Component.literal(player.getName().getString() + " joined the game")
                .withStyle(ChatFormatting.YELLOW), false);
        for (var l : ServerPlayConnectionEvents.JOIN.listeners()) l.onPlayReady(player.connection, player.connection::send, server);
    }

    public void remove(ServerPlayer player) {
        for (var l : ServerPlayConnectionEvents.DISCONNECT.listeners()) l.onPlayDisconnect(player.connection, server);
        players.remove(player);
        broadcastSystemMessage(Component.literal(player.getName().getString() + " left the game")
                .withStyle(ChatFormatting.YELLOW), false);
    }

    /** Printed once for the console; every online player is sent the line. */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.print("[to all] " + message.getString());
        for (ServerPlayer p : players) p.connection.sent().add(new ClientboundSystemChatPacket(message, overlay));
    }
}
