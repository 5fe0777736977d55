// Stand-in for ChatType (Minecraft); only what Brivarix uses.
package net.minecraft.network.chat;

public final class ChatType {
    private ChatType() {}

    public record Bound(Component name) {}
}
