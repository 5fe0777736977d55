// Stand-in for InteractionHand (Minecraft); only what Brivarix uses.
package net.minecraft.world;

public enum InteractionHand { MAIN_HAND, OFF_HAND }
