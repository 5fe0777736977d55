// Stand-in for Packet (Minecraft); only what Brivarix uses.
package net.minecraft.network.protocol;

public interface Packet {}
