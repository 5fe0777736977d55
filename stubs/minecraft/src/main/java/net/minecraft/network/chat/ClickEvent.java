// Stand-in for ClickEvent (Minecraft); only what Brivarix uses.
package net.minecraft.network.chat;

import java.net.URI;

public interface ClickEvent {
    record OpenUrl(URI uri) implements ClickEvent {}
}
