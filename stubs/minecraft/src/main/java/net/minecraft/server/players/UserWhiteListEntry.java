// Stand-in for UserWhiteListEntry (Minecraft); only what Brivarix uses.
package net.minecraft.server.players;

public record UserWhiteListEntry(NameAndId user) {}
