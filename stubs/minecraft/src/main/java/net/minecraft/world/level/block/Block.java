// Stand-in for Block (Minecraft); only what Brivarix uses.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class Block {

    private final BlockState defaultState = new BlockState(this);

    public BlockState defaultBlockState() { return defaultState; }

    /** Called by the level once the block is set at the position. */
    public void onPlace(Level level, BlockPos pos) {}
}
