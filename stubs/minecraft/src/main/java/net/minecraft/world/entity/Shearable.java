// Stand-in for Shearable (Minecraft); only what Brivarix uses.
package net.minecraft.world.entity;

public interface Shearable {

    /** Whether shears would shear this entity now. */
    boolean readyForShearing();
}
