// Stand-in for BlockHitResult (Minecraft); only what Brivarix uses.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public record BlockHitResult(BlockPos pos, Direction direction) {
    public BlockPos getBlockPos() { return pos; }

    public Direction getDirection() { return direction; }
}
