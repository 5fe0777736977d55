package net.brivarix.fabric;

import net.brivarix.common.whitelist.WhitelistAction;
import net.brivarix.common.whitelist.WhitelistApplier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.UserWhiteList;
import net.minecraft.server.players.UserWhiteListEntry;

/**
 * Fabric implementation of {@link WhitelistApplier}: adds or removes a player on
 * the dedicated server's vanilla whitelist via {@code UserWhiteList}.
 *
 * Applied on the game thread via the {@link MinecraftServer}.
 */
public final class FabricWhitelistApplier implements WhitelistApplier {

    private final MinecraftServer server;

    public FabricWhitelistApplier(MinecraftServer server) {
        this.server = server;
    }

    @Override
    public void apply(WhitelistAction action) {
        // Any action other than exactly "remove" counts as an add, including null or unknown
        // values.
        final boolean add = !"remove".equals(action.action());
        // The id is built on the calling thread; only the whitelist change itself runs on the
        // server thread.
        final NameAndId id = new NameAndId(action.playerUuid(), action.username());
        // Whitelist changes are handed to the server thread, so apply returns before the change
        // has been made.
        server.execute(() -> {
            final UserWhiteList whitelist = server.getPlayerList().getWhiteList();
            if (add) {
                whitelist.add(new UserWhiteListEntry(id));
            } else {
                whitelist.remove(id);
            }
        });
    }
}
