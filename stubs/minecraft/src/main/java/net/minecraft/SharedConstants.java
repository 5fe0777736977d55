// Stand-in for SharedConstants (Minecraft); only what Brivarix uses.
package net.minecraft;

public final class SharedConstants {
    private SharedConstants() {}

    private static final Version CURRENT = new Version("1.21.11");

    public static Version getCurrentVersion() { return CURRENT; }

    public record Version(String name) {}
}
