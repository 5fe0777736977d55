// Stand-in for CatVariant (Minecraft); only what Brivarix uses.
package net.minecraft.world.entity.animal.feline;

public class CatVariant {}
