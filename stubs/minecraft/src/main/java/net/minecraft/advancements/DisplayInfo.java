// Stand-in for DisplayInfo (Minecraft); only what Brivarix uses.
package net.minecraft.advancements;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStackTemplate;

public record DisplayInfo(ItemStackTemplate icon, Component title, Component description,
        Optional<Identifier> background, AdvancementType type, boolean showToast, boolean announceChat,
        boolean hidden) {}
