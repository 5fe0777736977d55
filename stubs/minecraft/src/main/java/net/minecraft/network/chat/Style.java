// Stand-in for Style (Minecraft); only what Brivarix uses.
package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.ChatFormatting;

public record Style(ChatFormatting color, Set<ChatFormatting> formats, ClickEvent clickEvent, HoverEvent hoverEvent) {

    public static final Style EMPTY = new Style(null, Set.of(), null, null);

    public Style withColor(ChatFormatting color) { return new Style(color, formats, clickEvent, hoverEvent); }

    /** A colour replaces the colour; BOLD, ITALIC or UNDERLINE is added to the formats. */
    public Style applyFormat(ChatFormatting f) {
        if (!f.isFormat()) return withColor(f);
        Set<ChatFormatting> more = EnumSet.of(f);
        more.addAll(formats);
        return new Style(color, Set.copyOf(more), clickEvent, hoverEvent);
    }

    public Style withClickEvent(ClickEvent e) { return new Style(color, formats, e, hoverEvent); }

    public Style withHoverEvent(HoverEvent e) { return new Style(color, formats, clickEvent, e); }
}
