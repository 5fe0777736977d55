// Stand-in for DyeColor (Minecraft); only what Brivarix uses.
package net.minecraft.world.item;

import java.util.Locale;

public enum DyeColor {
    WHITE, BROWN, BLACK;

    public String getName() { return name().toLowerCase(Locale.ROOT); }
}
