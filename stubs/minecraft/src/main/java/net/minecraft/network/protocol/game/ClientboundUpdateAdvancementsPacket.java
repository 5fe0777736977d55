// Stand-in for ClientboundUpdateAdvancementsPacket (Minecraft); only what Brivarix uses.
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.Identifier;

public record ClientboundUpdateAdvancementsPacket(boolean reset, Collection<AdvancementHolder> added,
        Set<Identifier> removed, Map<Identifier, AdvancementProgress> progress, boolean showAdvancements)
        implements Packet {}
