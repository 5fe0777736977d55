// Stand-in for ServerPlayer (Minecraft); only what Brivarix uses.
package net.minecraft.server.level;

import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.LevelData;

public class ServerPlayer extends Player {

    public final MinecraftServer server;
    public final ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private final PlayerAdvancements advancements = new PlayerAdvancements(this);
    private RespawnConfig respawnConfig;

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID uuid, String name) {
        super(level, uuid, name);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    @Override public ServerLevel level() { return (ServerLevel) super.level(); }

    public ServerStatsCounter getStats() { return stats; }

    public PlayerAdvancements getAdvancements() { return advancements; }

    /** Operators have every command level; other players none. */
    public PermissionSet permissions() {
        return PermissionSet.ofLevel(server.getPlayerList().isOp(getUUID()) ? PermissionLevel.OWNERS : PermissionLevel.ALL);
    }

    public void sendSystemMessage(Component message) {
        connection.send(new ClientboundSystemChatPacket(message, false));
    }

    @Override public void awardStat(Stat<?> stat, int amount) { stats.increment(stat, amount); }

    /** Where the player respawns, set by sleeping in a bed; null for the world spawn. */
    public RespawnConfig getRespawnConfig() { return respawnConfig; }

    @Override public void startSleeping(BlockPos pos) {
        respawnConfig = new RespawnConfig(new LevelData.RespawnData(level().dimension(), pos));
        super.startSleeping(pos);
    }

    /** Moves to another level; the change-level event fires when the level differs. */
    public void teleportTo(ServerLevel destination, double x, double y, double z) {
        ServerLevel origin = level();
        setLevel(destination);
        setPos(x, y, z);
        if (origin != destination) {
            for (var l : ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.listeners()) {
                l.afterChangeLevel(this, origin, destination);
            }
        }
    }

    @Override public void tick() {
        super.tick();
        awardStat(Stats.CUSTOM.get(Stats.PLAY_TIME), 1);
    }

    /** The death is announced and the player respawns at once with full health. */
    @Override protected void removeAfterDeath(DamageSource source) {
        // Death and respawn are handled at once in this one call; in Minecraft the player stays
        // dead until the client asks to respawn, and the server then builds a new player object.
        server.getPlayerList().broadcastSystemMessage(
                Component.literal(getName().getString() + " died (" + source.getMsgId() + ")"), false);
        awardStat(Stats.CUSTOM.get(Stats.DEATHS), 1);
        stopSleeping();
        setRemainingFireTicks(0);
        setHealth(getMaxHealth());
        LevelData.RespawnData at = respawnConfig != null ? respawnConfig.respawnData()
                : new LevelData.RespawnData(server.overworld().dimension(), MinecraftServer.SPAWN);
        setLevel(server.getLevel(at.dimension()));
        setPos(at.pos().getX() + 0.5, at.pos().getY(), at.pos().getZ() + 0.5);
    }

    public record RespawnConfig(LevelData.RespawnData respawnData) {}
}
