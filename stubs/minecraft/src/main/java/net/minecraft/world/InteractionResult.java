// Stand-in for InteractionResult (Minecraft); only what Brivarix uses.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, CONSUME, FAIL, PASS;

    public boolean consumesAction() { return this == SUCCESS || this == CONSUME; }
}
