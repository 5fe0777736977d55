// Stand-in for MobEffectInstance (Minecraft); only what Brivarix uses.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffectInstance {

    private final Holder<MobEffect> effect;
    private final int amplifier;
    private final boolean ambient;
    private final boolean visible;
    private int duration;

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = false;
        this.visible = true;
    }

    public Holder<MobEffect> getEffect() { return effect; }

    public int getAmplifier() { return amplifier; }

    public int getDuration() { return duration; }

    public boolean isAmbient() { return ambient; }

    public boolean isVisible() { return visible; }

    /** One tick passes; false once the effect has run out. */
    public boolean tick() { return --duration > 0; }
}
