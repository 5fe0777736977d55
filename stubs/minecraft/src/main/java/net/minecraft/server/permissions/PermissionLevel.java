// Stand-in for PermissionLevel (Minecraft); only what Brivarix uses.
package net.minecraft.server.permissions;

public enum PermissionLevel { ALL, MODERATORS, GAMEMASTERS, ADMINS, OWNERS }
