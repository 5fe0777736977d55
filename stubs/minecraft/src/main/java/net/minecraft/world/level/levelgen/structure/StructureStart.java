// Stand-in for StructureStart (Minecraft); only what Brivarix uses.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;

public record StructureStart(Structure structure, BlockPos origin, int radius) {

    public static final StructureStart INVALID_START = new StructureStart(null, null, 0);

    public boolean isValid() { return structure != null; }

    /**
     * Tests a cube around the origin, not the pieces' boxes that Minecraft uses.
     */
    public boolean isInside(BlockPos pos) {
        return isValid() && Math.abs(pos.getX() - origin.getX()) <= radius
                && Math.abs(pos.getY() - origin.getY()) <= radius && Math.abs(pos.getZ() - origin.getZ()) <= radius;
    }
}
