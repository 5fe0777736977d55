/*
 * Shows a toast for each quest completion by sending the player an advancement that exists only
 * long enough to display it. onQuestCompleted only queues dispatch on the server thread. dispatch
 * finds the online player and builds an advancement with one criterion plus a progress object with
 * that criterion already granted. It then sends two update packets in a fixed order: the first
 * adds the advancement as finished so the client can show its toast, and the second removes the
 * same id so it does not stay in the client's advancement list.
 */
package net.brivarix.fabric.listeners;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.brivarix.common.quests.QuestCompletion;
import net.brivarix.common.quests.QuestCompletionListener;
import net.brivarix.fabric.compat.McCompat;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.AdvancementRequirements;
import net.minecraft.advancements.AdvancementType;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundUpdateAdvancementsPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;

/** Toast notifier that synthesises a transient {@link Advancement} per quest completion. */
public final class FabricQuestToastNotifier implements QuestCompletionListener {

    /**
     * Shared by the requirement, the synthesised advancement and the progress object; all three
     * must use the same name, or granting it would not complete the advancement.
     */
    private static final String CRITERION_NAME = "completed";
    /**
     * One requirement group holding only the one criterion, so a single grant makes the progress
     * count as done.
     */
    private static final AdvancementRequirements ONE_REQUIREMENT =
            AdvancementRequirements.allOf(List.of(CRITERION_NAME));

    private final MinecraftServer server;

    public FabricQuestToastNotifier(MinecraftServer server) {
        this.server = server;
    }

    @Override
    public void onQuestCompleted(QuestCompletion completion) {
        // dispatch reads the player list and writes to a connection, so it runs on the server
        // thread whatever thread reports the completion.
        server.execute(() -> dispatch(completion));
    }

    private void dispatch(QuestCompletion completion) {
        // A player who is offline when the task runs gets nothing; the completion is dropped, not
        // retried.
        ServerPlayer player = server.getPlayerList().getPlayer(completion.playerUuid());
        if (player == null) return;

        // The id combines slug and period, so the same quest in a later period gets a distinct id.
        Identifier id = toastId(completion);
        AdvancementHolder holder = buildHolder(id, completion);
        AdvancementProgress progress = buildDoneProgress();

        // First packet: no reset; adds the holder and maps its id to the finished progress.
        player.connection.send(new ClientboundUpdateAdvancementsPacket(
                false,
                List.of(holder),
                Set.of(),
                Map.of(id, progress),
                true));
        // Second packet removes the same id straight after the add.
        player.connection.send(new ClientboundUpdateAdvancementsPacket(
                false,
                List.of(),
                Set.of(id),
                Map.of(),
                true));
    }

    private static Identifier toastId(QuestCompletion completion) {
        // Hyphens become underscores, so a period of "a-b-c" with slug "s" gives
        // blw:quest_toast/s/a_b_c.
        String period = completion.periodStart().replace('-', '_');
        return Identifier.fromNamespaceAndPath("blw",
                "quest_toast/" + completion.slug() + "/" + period);
    }

    private static AdvancementHolder buildHolder(Identifier id, QuestCompletion completion) {
        ItemStackTemplate icon = new ItemStackTemplate(iconItemFor(completion.icon()));
        // Only type "daily" gets the daily prefix; any other value, null included, is titled as
        // weekly.
        Component title = Component.literal(("daily".equals(completion.type())
                ? "Daily Quest: " : "Weekly Quest: ") + completion.name());
        // A reward of 50 appends "  (+50 XP)" after two spaces; zero or negative rewards add
        // nothing.
        Component description = Component.literal(completion.description()
                + (completion.rewardXp() > 0 ? "  (+" + completion.rewardXp() + " XP)" : ""));
        // Only "weekly" gets the challenge frame, so an unknown type gets a weekly title but a
        // goal frame.
        AdvancementType type = "weekly".equals(completion.type())
                ? AdvancementType.CHALLENGE
                : AdvancementType.GOAL;
        DisplayInfo display = new DisplayInfo(
                icon, title, description, Optional.empty(), type,
                true,   // showToast
                false,  // announceToChat
                false   // hidden
        );
        Advancement adv = McCompat.toastAdvancement(Optional.of(display), ONE_REQUIREMENT, CRITERION_NAME);
        return new AdvancementHolder(id, adv);
    }

    /**
     * update must come first: it loads the requirement's criteria into the progress, and only then
     * can grantProgress mark the one criterion done.
     */
    private static AdvancementProgress buildDoneProgress() {
        AdvancementProgress progress = new AdvancementProgress();
        progress.update(ONE_REQUIREMENT);
        progress.grantProgress(CRITERION_NAME);
        return progress;
    }

    /**
     * A null hint or any unlisted hint falls back to a writable book.
     */
    private static Item iconItemFor(String iconHint) {
        if (iconHint == null) return Items.WRITABLE_BOOK;
        return switch (iconHint) {
            case "hammer" -> Items.IRON_PICKAXE;
            case "pickaxe" -> Items.DIAMOND_PICKAXE;
            case "sparkle" -> Items.NETHER_STAR;
            case "compass" -> Items.COMPASS;
            case "clock" -> Items.CLOCK;
            default -> Items.WRITABLE_BOOK;
        };
    }

    /**
     * A list of the UUIDs of players connected at the moment of the call.
     */
    public List<UUID> onlinePlayerUuids() {
        return server.getPlayerList().getPlayers().stream()
                .map(Entity::getUUID)
                .toList();
    }
}
