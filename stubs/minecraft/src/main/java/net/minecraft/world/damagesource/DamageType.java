// Stand-in for DamageType (Minecraft); only what Brivarix uses.
package net.minecraft.world.damagesource;

public final class DamageType {
    private DamageType() {}
}
