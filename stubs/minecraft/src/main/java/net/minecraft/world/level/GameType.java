// Stand-in for GameType (Minecraft); only what Brivarix uses.
package net.minecraft.world.level;

public enum GameType { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
