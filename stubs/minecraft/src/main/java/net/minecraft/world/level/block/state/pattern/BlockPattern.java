// Stand-in for BlockPattern (Minecraft); only what Brivarix uses.
package net.minecraft.world.level.block.state.pattern;

import java.util.List;

import net.minecraft.core.BlockPos;

public class BlockPattern {

    /** The positions of the blocks a pattern matched. */
    public record BlockPatternMatch(List<BlockPos> positions) {}
}
