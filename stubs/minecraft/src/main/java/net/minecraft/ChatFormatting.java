// Stand-in for ChatFormatting (Minecraft); only what Brivarix uses.
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY, GRAY, GREEN, AQUA, RED, LIGHT_PURPLE, YELLOW, GOLD, WHITE,
    BOLD(true), ITALIC(true), UNDERLINE(true);

    private final boolean format;

    ChatFormatting() { this(false); }

    ChatFormatting(boolean format) { this.format = format; }

    /** True for BOLD, ITALIC and UNDERLINE; false for colours. */
    public boolean isFormat() { return format; }
}
