// Stand-in for ReadOnlyScoreInfo (Minecraft); only what Brivarix uses.
package net.minecraft.world.scores;

public interface ReadOnlyScoreInfo {
    int value();
}
