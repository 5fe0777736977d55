// Stand-in for Level (Minecraft); only what Brivarix uses.
package net.minecraft.world.level;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Level {

    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    private final ResourceKey<Level> dimension;
    private final Holder<Biome> defaultBiome;
    private final Map<BlockPos, BlockState> blocks = new ConcurrentHashMap<>();
    /** One biome per 16x16 column. */
    private final Map<Long, Holder<Biome>> biomes = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    protected long gameTime;
    private boolean raining;
    private boolean thundering;

    protected Level(ResourceKey<Level> dimension, Holder<Biome> defaultBiome) {
        this.dimension = dimension;
        this.defaultBiome = defaultBiome;
    }

    public ResourceKey<Level> dimension() { return dimension; }

    /**
     * This stub always gives false; in Minecraft it is true for a client's copy of a level.
     */
    public boolean isClientSide() { return false; }

    /**
     * Any position never set reads as air here, since this stub has no terrain generation.
     */
    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public void setBlock(BlockPos pos, BlockState state) {
        blocks.put(pos, state);
        state.getBlock().onPlace(this, pos);
    }

    public Holder<Biome> getBiome(BlockPos pos) { return biomes.getOrDefault(column(pos), defaultBiome); }

    public void setBiome(BlockPos pos, Holder<Biome> biome) { biomes.put(column(pos), biome); }

    public List<Entity> getEntities() { return entities; }

    public void addFreshEntity(Entity entity) {
        entity.setLevel(this);
        entities.add(entity);
    }

    public void removeEntity(Entity entity) { entities.remove(entity); }

    public long getGameTime() { return gameTime; }

    /** Ticks since the overworld's day 0 began; the time of day is this modulo 24000. */
    public abstract long getOverworldClockTime();

    public boolean isRaining() { return raining; }

    public boolean isThundering() { return thundering; }

    public void setWeather(boolean raining, boolean thundering) {
        this.raining = raining;
        this.thundering = thundering;
    }

    /** The nearest player in this level within {@code distance} (any distance when negative), or null. */
    public abstract Player getNearestPlayer(double x, double y, double z, double distance, boolean creativePlayers);

    /**
     * Packs the column's X into the high 32 bits and its Z into the low bits, ignoring Y;
     * Minecraft keeps biomes per 4x4x4 cell, so this stub cannot hold biomes that vary with height
     * or within a column.
     */
    private static long column(BlockPos pos) { return ((long) (pos.getX() >> 4) << 32) ^ ((pos.getZ() >> 4) & 0xffffffffL); }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(name));
    }
}
