// Stand-in for ServerPlayerGameMode (Minecraft); only what Brivarix uses.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {

    /**
     * Fixed at survival in this stub, which offers no way to change it, unlike Minecraft.
     */
    private GameType gameType = GameType.SURVIVAL;

    public GameType getGameModeForPlayer() { return gameType; }
}
