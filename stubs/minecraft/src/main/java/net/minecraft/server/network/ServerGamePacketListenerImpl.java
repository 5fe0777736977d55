// Stand-in for Minecraft's player connection: keeps what it is sent and prints what the player would see.
package net.minecraft.server.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateAdvancementsPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {

    public final ServerPlayer player;
    private final List<Packet> sent = new CopyOnWriteArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

    /** Milliseconds of round trip; the stand-in's players sit on the server itself. */
    public int latency() { return 0; }

    /** Every packet this player has been sent, oldest first. */
    public List<Packet> sent() { return sent; }

    /**
     * In this stub the packet is only kept and printed; Minecraft sends it to the client.
     */
    public void send(Packet packet) {
        sent.add(packet);
        String to = "[to " + player.getName().getString() + "] ";
        if (packet instanceof ClientboundSystemChatPacket chat) {
            player.server.print(to + chat.content().getString());
        } else if (packet instanceof ClientboundUpdateAdvancementsPacket update) {
            // A toast shows for an added advancement with a toast display whose progress is done.
            for (AdvancementHolder holder : update.added()) {
                AdvancementProgress progress = update.progress().get(holder.id());
                holder.value().display().filter(d -> d.showToast() && progress != null && progress.isDone())
                        .ifPresent(d -> player.server.print(to + "toast (" + d.type().name().toLowerCase()
                                + "): " + d.title().getString() + " - " + d.description().getString()));
            }
            for (Identifier id : update.removed()) player.server.print(to + "advancement removed: " + id);
        }
    }
}
