// Stand-in for PlayerChatMessage (Minecraft); only what Brivarix uses.
package net.minecraft.network.chat;

public record PlayerChatMessage(String signedContent) {}
