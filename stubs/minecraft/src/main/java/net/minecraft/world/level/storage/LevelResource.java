// Stand-in for LevelResource (Minecraft); only what Brivarix uses.
package net.minecraft.world.level.storage;

public record LevelResource(String id) {
    public static final LevelResource DATAPACK_DIR = new LevelResource("datapacks");
}
