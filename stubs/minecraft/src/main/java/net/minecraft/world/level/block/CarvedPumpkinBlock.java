// Stand-in for CarvedPumpkinBlock (Minecraft); only what Brivarix uses.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.pattern.BlockPattern;

public class CarvedPumpkinBlock extends Block {

    @Override public void onPlace(Level level, BlockPos pos) { trySpawnGolem(level, pos); }

    /** Two iron blocks below with arms east and west of the upper one make an iron golem; two snow blocks, a snow golem. */
    private void trySpawnGolem(Level level, BlockPos pos) {
        BlockPos body = pos.below();
        // Only east and west arms are checked here; in Minecraft an iron golem also forms with its
        // arms north and south.
        if (!trySpawn(level, List.of(pos, body, body.below(), body.relative(Direction.EAST), body.relative(Direction.WEST)),
                "iron_block", "iron_golem")) {
            trySpawn(level, List.of(pos, body, body.below()), "snow_block", "snow_golem");
        }
    }

    /** Builds the golem when every position after the pumpkin's holds the block. */
    private static boolean trySpawn(Level level, List<BlockPos> pattern, String block, String golem) {
        Block b = BuiltInRegistries.BLOCK.getOrRegister(Identifier.withDefaultNamespace(block));
        if (!pattern.stream().skip(1).allMatch(p -> level.getBlockState(p).getBlock() == b)) return false;
        Entity entity = BuiltInRegistries.ENTITY_TYPE.getOrRegister(Identifier.withDefaultNamespace(golem)).create(level);
        spawnGolemInWorld(level, new BlockPattern.BlockPatternMatch(pattern), entity, pattern.get(2));
        return true;
    }

    /** Clears the pattern's blocks and puts the golem where its lowest block stood. */
    private static void spawnGolemInWorld(Level level, BlockPattern.BlockPatternMatch match, Entity golem, BlockPos pos) {
        for (BlockPos p : match.positions()) level.setBlock(p, Blocks.AIR.defaultBlockState());
        golem.setPos(pos.getX() + 0.5, pos.getY() + 0.05, pos.getZ() + 0.5);
        level.addFreshEntity(golem);
    }
}
