// Stand-in for HoverEvent (Minecraft); only what Brivarix uses.
package net.minecraft.network.chat;

public interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {}
}
