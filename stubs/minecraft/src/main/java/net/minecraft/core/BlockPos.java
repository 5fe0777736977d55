// Stand-in for BlockPos (Minecraft); only what Brivarix uses.
package net.minecraft.core;

public record BlockPos(int x, int y, int z) {

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getZ() { return z; }

    public BlockPos relative(Direction d) { return new BlockPos(x + d.dx, y + d.dy, z + d.dz); }

    public BlockPos below() { return relative(Direction.DOWN); }

    public double distSqr(BlockPos o) {
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }
}
