// Stand-in for EntitySleepEvents (Fabric API); only what Brivarix uses.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;

public final class EntitySleepEvents {
    private EntitySleepEvents() {}

    public static final Event<StartSleeping> START_SLEEPING = new Event<>();

    public interface StartSleeping { void onStartSleeping(LivingEntity entity, BlockPos sleepingPos); }
}
