// Stand-in for ConversionParams (Minecraft); only what Brivarix uses.
package net.minecraft.world.entity;

public record ConversionParams(boolean keepEquipment) {}
