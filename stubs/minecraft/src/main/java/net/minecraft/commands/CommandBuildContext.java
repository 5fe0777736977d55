// Stand-in for CommandBuildContext (Minecraft); only what Brivarix uses.
package net.minecraft.commands;

public final class CommandBuildContext {}
