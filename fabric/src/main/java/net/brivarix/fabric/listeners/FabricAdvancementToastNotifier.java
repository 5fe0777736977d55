package net.brivarix.fabric.listeners;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.brivarix.common.advancements.AdvancementBroadcast;
import net.brivarix.common.advancements.AdvancementUnlock;
import net.brivarix.common.advancements.AdvancementUnlockListener;
import net.brivarix.fabric.compat.McCompat;
import net.minecraft.ChatFormatting;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.AdvancementRequirements;
import net.minecraft.advancements.AdvancementType;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundUpdateAdvancementsPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;

/**
 * Shows a client-side “advancement got” toast by sending the player a one-shot
 * {@link Advancement} marked complete, then removing it again in a second
 * packet. Optionally announces the unlock in chat, with a hover text and a
 * clickable link on the title.
 */
public final class FabricAdvancementToastNotifier implements AdvancementUnlockListener {
    /**
     * This name must match in ONE_REQUIREMENT, the criterion map and grantProgress, or the toast
     * never reads as done.
     */
    private static final String CRITERION_NAME = "unlocked";

    private static final AdvancementRequirements ONE_REQUIREMENT =
            AdvancementRequirements.allOf(List.of(CRITERION_NAME));

    private final MinecraftServer server;
    private final boolean announceInChat;

    public FabricAdvancementToastNotifier(MinecraftServer server, boolean announceInChat) {
        this.server = server;
        this.announceInChat = announceInChat;
    }

    @Override
    public void onAdvancementUnlocked(AdvancementUnlock unlock) {
        // Run on the main server thread: we touch ServerPlayer fields & send a packet.
        server.execute(() -> dispatch(unlock));
    }

    private void dispatch(AdvancementUnlock unlock) {
        // An offline player gets neither a toast nor a chat line.
        ServerPlayer player = server.getPlayerList().getPlayer(unlock.playerUuid());
        if (player == null) {
            return;
        }
        if (!unlock.nativeToast()) {
            Identifier id = Identifier.fromNamespaceAndPath(
                    "blw", "advancement_toast/" + unlock.slug());
            AdvancementHolder holder = buildHolder(id, unlock);
            AdvancementProgress progress = buildDoneProgress();

            // 1) add the advancement + set it completed → the client shows the toast.
            player.connection.send(new ClientboundUpdateAdvancementsPacket(
                    false,
                    List.of(holder),
                    Set.of(),
                    Map.of(id, progress),
                    true));
            // 2) drop it from the client accomplishment UI.
            player.connection.send(new ClientboundUpdateAdvancementsPacket(
                    false,
                    List.of(),
                    Set.of(id),
                    Map.of(),
                    true));
        }
        // nativeToast=true → no client toast is sent here; only the chat broadcast below.

        if (announceInChat) {
            broadcast(player.getName().getString(), unlock);
        }
    }

    private void broadcast(String playerName, AdvancementUnlock unlock) {
        boolean discovery = unlock.isDiscovery();
        Component realLine = buildLine(playerName, unlock, discovery, false);
        // Fully hidden: only the earner sees the real line; everyone else
        // sees one masked, name-less line.
        if (!unlock.isFullyHidden()) {
            server.getPlayerList().broadcastSystemMessage(realLine, false);
            return;
        }
        Component maskedLine = buildLine(playerName, unlock, discovery, true);
        // Each online player gets one line; only the earner sees the real name and description.
        for (ServerPlayer viewer : server.getPlayerList().getPlayers()) {
            boolean isEarner = viewer.getUUID().equals(unlock.playerUuid());
            viewer.sendSystemMessage(isEarner ? realLine : maskedLine);
        }
    }

    /**
     * Builds a single earned/discovered chat line. {@code masked} swaps the
     * real name, description and link for a hidden-state placeholder so a
     * fully-secret achievement can be announced to others without spoiling it.
     */
    private Component buildLine(String playerName, AdvancementUnlock unlock,
                                boolean discovery, boolean masked) {
        // Masked lines always use light purple, whatever the rarity.
        ChatFormatting colour = masked
                ? ChatFormatting.LIGHT_PURPLE
                : chatFormat(AdvancementBroadcast.titleColor(unlock.rarity()));
        String shownName = masked ? "???" : unlock.name();

        MutableComponent hover;
        String url;
        if (masked) {
            hover = Component.literal("A hidden achievement, still waiting to be discovered.")
                    .withStyle(ChatFormatting.LIGHT_PURPLE)
                    .append(Component.literal("\n"))
                    .append(Component.literal("Click to view on site.example")
                            .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
            url = "https://site.example/advancements";
        } else {
            // A null description is treated as empty, and then the description line is left out of
            // the hover.
            String desc = unlock.description() == null ? "" : unlock.description();
            hover = Component.literal(shownName).withStyle(colour);
            if (!desc.isEmpty()) {
                hover.append(Component.literal("\n"))
                     .append(Component.literal(desc).withStyle(ChatFormatting.GRAY));
            }
            hover.append(Component.literal("\n"))
                 .append(Component.literal("Click to view on site.example")
                         .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
            url = AdvancementBroadcast.urlFor(unlock.slug());
        }

        // Hover/click is stamped on the TITLE component only.
        MutableComponent title = Component
                .literal(AdvancementBroadcast.title(shownName))
                .withStyle(colour)
                .withStyle(style -> style
                    .withHoverEvent(new HoverEvent.ShowText(hover))
                    .withClickEvent(new ClickEvent.OpenUrl(URI.create(url))));

        MutableComponent line = Component.empty();
        if (discovery) {
            // The sparkle prefix goes only on discovery lines, masked or not.
            line.append(Component.literal("✨ ").withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        String verb = discovery ? " uncovered a hidden achievement " : AdvancementBroadcast.VERB;
        line.append(Component.literal(playerName).withStyle(ChatFormatting.WHITE))
            .append(Component.literal(verb).withStyle(ChatFormatting.GRAY))
            .append(title);
        return line;
    }

    /** Maps the shared TitleColor onto a vanilla chat colour. */
    private static ChatFormatting chatFormat(AdvancementBroadcast.TitleColor c) {
        // An exhaustive switch over the enum; adding a TitleColor constant breaks compilation here
        // until it is mapped.
        return switch (c) {
            case AQUA -> ChatFormatting.AQUA;
            case LIGHT_PURPLE -> ChatFormatting.LIGHT_PURPLE;
            case GOLD -> ChatFormatting.GOLD;
            case RED -> ChatFormatting.RED;
            case GREEN -> ChatFormatting.GREEN;
        };
    }

    /** Builds a one-shot {@link AdvancementHolder} with display + single requirement. */
    private static AdvancementHolder buildHolder(Identifier id, AdvancementUnlock unlock) {
        ItemStackTemplate icon = new ItemStackTemplate(iconItemFor(unlock.icon()));
        Component title = Component.literal(unlock.name());
        Component description = Component.literal(
                unlock.description() == null ? "" : unlock.description());

        // No background; show toast = true, announce to chat = false, hidden = false.
        DisplayInfo display = new DisplayInfo(
                icon,
                title,
                description,
                Optional.empty(),
                frameFor(unlock.rarity()),
                true,
                false,
                false);

        Advancement adv = McCompat.toastAdvancement(
                Optional.of(display),
                ONE_REQUIREMENT,
                CRITERION_NAME);
        return new AdvancementHolder(id, adv);
    }

    private static AdvancementProgress buildDoneProgress() {
        AdvancementProgress progress = new AdvancementProgress();
        // update() must come before grantProgress so the criterion exists in the progress;
        // otherwise the grant has nothing to mark.
        progress.update(ONE_REQUIREMENT);
        progress.grantProgress(CRITERION_NAME);
        return progress;
    }

    /** Every rarity currently uses the plain TASK frame. */
    private static AdvancementType frameFor(String rarity) {
        return AdvancementType.TASK;
    }

    /**
     * Picks an icon item based on the data-driven {@code icon} hint. Unknown
     * or missing values fall back to the nether star.
     */
    private static Item iconItemFor(String iconHint) {
        if (iconHint == null) {
            return Items.NETHER_STAR;
        }
        // Matching is exact and case-sensitive; "Sword" falls back to the nether star.
        return switch (iconHint) {
            case "pickaxe" -> Items.DIAMOND_PICKAXE;
            case "hammer" -> Items.IRON_PICKAXE;
            case "sword" -> Items.DIAMOND_SWORD;
            case "compass", "map" -> Items.COMPASS;
            case "clock" -> Items.CLOCK;
            case "flame", "fire" -> Items.BLAZE_POWDER;
            case "gem", "diamond" -> Items.DIAMOND;
            case "coal" -> Items.COAL;
            case "fish" -> Items.COD;
            case "leaf" -> Items.OAK_SAPLING;
            case "bone" -> Items.BONE;
            case "flask", "potion" -> Items.POTION;
            case "scroll", "book" -> Items.WRITABLE_BOOK;
            case "sparkle" -> Items.NETHER_STAR;
            default -> Items.NETHER_STAR;
        };
    }
}
