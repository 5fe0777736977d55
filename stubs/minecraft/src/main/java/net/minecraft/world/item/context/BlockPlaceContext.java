// Stand-in for BlockPlaceContext (Minecraft); only what Brivarix uses.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class BlockPlaceContext {

    private final Player player;
    private final InteractionHand hand;
    private final BlockHitResult hit;

    public BlockPlaceContext(Player player, InteractionHand hand, BlockHitResult hit) {
        this.player = player;
        this.hand = hand;
        this.hit = hit;
    }

    public Player getPlayer() { return player; }

    public Level getLevel() { return player.level(); }

    public ItemStack getItemInHand() { return player.getItemInHand(hand); }

    /** The position next to the clicked face, where the block goes. */
    public BlockPos getClickedPos() { return hit.getBlockPos().relative(hit.getDirection()); }
}
