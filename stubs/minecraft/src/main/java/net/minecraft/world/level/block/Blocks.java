// Stand-in for Blocks (Minecraft); only what Brivarix uses.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Blocks {
    private Blocks() {}

    public static final Block AIR = block("air");
    public static final Block DIAMOND_ORE = block("diamond_ore");
    public static final Block DEEPSLATE_DIAMOND_ORE = block("deepslate_diamond_ore");
    public static final Block CAKE = block("cake");

    private static Block block(String name) {
        return BuiltInRegistries.BLOCK.getOrRegister(Identifier.withDefaultNamespace(name));
    }
}
