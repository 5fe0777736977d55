// Stand-in for PlayerAdvancements (Minecraft); only what Brivarix uses.
package net.minecraft.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public class PlayerAdvancements {

    private final ServerPlayer player;
    private final Map<Identifier, AdvancementProgress> progress = new ConcurrentHashMap<>();

    public PlayerAdvancements(ServerPlayer player) { this.player = player; }

    public AdvancementProgress getOrStartProgress(AdvancementHolder holder) {
        AdvancementProgress p = progress.computeIfAbsent(holder.id(), id -> new AdvancementProgress());
        p.update(holder.value().requirements());
        return p;
    }

    /** Grants one criterion; completing the advancement is announced when its display says so. */
    public boolean award(AdvancementHolder holder, String criterion) {
        AdvancementProgress p = getOrStartProgress(holder);
        boolean wasDone = p.isDone();
        if (!p.grantProgress(criterion)) return false;
        // Every frame is announced here as "made the advancement", with no rewards and no
        // announceAdvancements check; Minecraft words goals and challenges differently and does
        // both.
        if (!wasDone && p.isDone()) {
            holder.value().display().filter(d -> d.announceChat()).ifPresent(d ->
                    player.server.getPlayerList().broadcastSystemMessage(Component.literal(player.getName().getString()
                            + " has made the advancement [" + d.title().getString() + "]"), false));
        }
        return true;
    }
}
