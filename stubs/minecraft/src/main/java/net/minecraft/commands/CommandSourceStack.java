// Stand-in for CommandSourceStack (Minecraft); only what Brivarix uses.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;

public class CommandSourceStack {

    private final MinecraftServer server;
    private final ServerPlayer player;
    private final PermissionSet permissions;

    /** {@code player} is null for the console. */
    public CommandSourceStack(MinecraftServer server, ServerPlayer player, PermissionSet permissions) {
        this.server = server;
        this.player = player;
        this.permissions = permissions;
    }

    public PermissionSet permissions() { return permissions; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    /** The reply goes to the player, or is printed for the console. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        // This stub ignores broadcastToAdmins, whereas Minecraft can also relay the message to
        // operators when it is true.
        send(message.get());
    }

    public void sendFailure(Component message) {
        send(Component.literal("").append(message).withStyle(ChatFormatting.RED));
    }

    private void send(Component message) {
        if (player != null) player.sendSystemMessage(message);
        else server.print(message.getString());
    }
}
