// Stand-in for ServerLevel (Minecraft); only what Brivarix uses.
package net.minecraft.server.level;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.scores.Scoreboard;

public class ServerLevel extends Level {

    private final MinecraftServer server;
    private final StructureManager structureManager = new StructureManager();
    private long dayTime;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Holder<Biome> defaultBiome) {
        super(dimension, defaultBiome);
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }

    public StructureManager structureManager() { return structureManager; }

    public RegistryAccess registryAccess() { return RegistryAccess.BUILTIN; }

    public Scoreboard getScoreboard() { return server.getScoreboard(); }

    public void setDayTime(long dayTime) { this.dayTime = dayTime; }

    @Override public long getOverworldClockTime() { return server.overworld().dayTime; }

    /**
     * The creativePlayers flag is ignored and spectators are not skipped here; in Minecraft
     * spectators are always left out, and creative players are left out unless the flag is true.
     */
    @Override public Player getNearestPlayer(double x, double y, double z, double distance, boolean creativePlayers) {
        Player nearest = null;
        double best = distance < 0 ? Double.MAX_VALUE : distance * distance;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            double dx = p.getX() - x, dy = p.getY() - y, dz = p.getZ() - z;
            double d = dx * dx + dy * dy + dz * dz;
            if (p.level() == this && d <= best) {
                best = d;
                nearest = p;
            }
        }
        return nearest;
    }

    /** One tick: the clocks move on and every entity and player here ticks. */
    public void tick() {
        // Both clocks move on by one each call with no game-rule check; in Minecraft the day time
        // advances only while the daylight-cycle rule is on, and a level tick also runs weather,
        // chunks and block ticks.
        gameTime++;
        dayTime++;
        for (Entity e : getEntities()) e.tick();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) if (p.level() == this) p.tick();
    }
}
