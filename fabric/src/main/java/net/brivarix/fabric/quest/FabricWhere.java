package net.brivarix.fabric.quest;

import net.brivarix.common.events.Event;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

/**
 * Builds an {@link Event.Where} snapshot from a vanilla
 * {@link Level} position.
 */
public final class FabricWhere {

    private FabricWhere() {}

    /**
     * Build a Where from a level + block position.
     *
     * @param level the level the position is in (nullable)
     * @param pos   the block position (nullable)
     * @return a Where snapshot, or {@code null} if {@code level} or {@code pos} is null
     */
    public static Event.Where of(Level level, BlockPos pos) {
        if (level == null || pos == null) return null;
        String dimension = level.dimension().identifier().toString();
        String biome = biomeId(level, pos);
        double x = pos.getX();
        double z = pos.getZ();
        // Distance is horizontal from the world origin, rounded to a whole number: x=30, z=40
        // gives 50.
        double dist = Math.round(Math.sqrt(x * x + z * z));
        return new Event.Where(x, z, dimension, dist, biome);
    }

    /** Convenience overload using the entity's current position + level. */
    public static Event.Where of(Entity e) {
        if (e == null) return null;
        Level level = e.level();
        // A missing level still yields a Where, with null dimension and biome but real
        // coordinates.
        String dimension = level != null
            ? level.dimension().identifier().toString() : null;
        String biome = level != null ? biomeId(level, e.blockPosition()) : null;
        // Unlike the block overload, this uses the exact entity coordinates, so x and z may be
        // fractional.
        double x = e.getX();
        double z = e.getZ();
        double dist = Math.round(Math.sqrt(x * x + z * z));
        return new Event.Where(x, z, dimension, dist, biome);
    }

    private static String biomeId(Level level, BlockPos pos) {
        // Any failure during the biome lookup yields a null biome instead of aborting the
        // snapshot.
        try {
            Holder<Biome> holder = level.getBiome(pos);
            return holder.unwrapKey()
                .map(rk -> rk.identifier().toString())
                .orElse(null);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
