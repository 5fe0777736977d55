// Stand-in for BlockItem (Minecraft); only what Brivarix uses.
package net.minecraft.world.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {

    private final Block block;

    public BlockItem(Block block) { this.block = block; }

    public Block getBlock() { return block; }

    /** Sets the block at the placed position and uses up one of the held stack. */
    public InteractionResult place(BlockPlaceContext context) {
        // Minecraft checks placement first; this stub never fails.
        context.getLevel().setBlock(context.getClickedPos(), block.defaultBlockState());
        context.getItemInHand().shrink(1);
        return InteractionResult.SUCCESS;
    }
}
