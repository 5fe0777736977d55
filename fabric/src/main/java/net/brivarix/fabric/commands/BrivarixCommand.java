/*
 * Registers the /blw Brigadier command tree and runs its subcommands: linking a player's account
 * with a code, listing daily or weekly quests, and the admin-only status and flush commands.
 * Verify and quests pass work to the core with a callback. That callback hands its result to
 * server.execute so chat output runs as a server task, and it does nothing if the adapter had no
 * server when the command ran. Quest output is built from small colour helpers, with a progress
 * bar computed from each quest's progress and target.
 */
package net.brivarix.fabric.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.brivarix.common.BrivarixCore;
import net.brivarix.common.api.ApiClient;
import net.brivarix.common.quests.QuestBoard;
import net.brivarix.fabric.FabricAdapter;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.PermissionLevel;

/**
 * /blw verify &lt;code&gt;    — link this MC account via a 6-digit code
 * /blw quests [weekly]     — show daily or weekly quests
 * /blw status              — plugin status (admin only)
 * /blw flush               — flush batched deltas now (admin only)
 */
public final class BrivarixCommand {

    // /blw status + /blw flush are gated behind the GAMEMASTERS permission level.
    private static final Permission GAMEMASTER_PERMISSION =
            new Permission.HasCommandLevel(PermissionLevel.GAMEMASTERS);

    // Deep-link for the site name in /blw quests output.
    private static final String QUESTS_URL = "https://questhub.example/me/quests";

    /**
     * Private so the class is used only through its static methods.
     */
    private BrivarixCommand() {}

    /**
     * The core and adapter passed here are captured by every executes lambda, so the registered
     * tree keeps using these same instances.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher,
                                BrivarixCore core,
                                FabricAdapter adapter) {
        dispatcher.register(withChildren(Commands.literal("blw"), core, adapter));
    }

    /**
     * Bare /blw runs help, "quests" runs with includeWeekly false and "quests weekly" with true.
     * The requires predicates hide status and flush from sources below the gamemaster level, so
     * those sources fail to parse the command instead of reaching the run methods.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> withChildren(
            LiteralArgumentBuilder<CommandSourceStack> root,
            BrivarixCore core,
            FabricAdapter adapter) {
        return root
            // /blw verify <code>
            .then(Commands.literal("verify")
                .then(Commands.argument("code", StringArgumentType.word())
                    .executes(ctx -> runVerify(ctx, core, adapter))))
            // /blw quests [weekly]
            .then(Commands.literal("quests")
                .executes(ctx -> runQuests(ctx, core, adapter, false))
                .then(Commands.literal("weekly")
                    .executes(ctx -> runQuests(ctx, core, adapter, true))))
            // /blw status
            .then(Commands.literal("status")
                .requires(s -> s.permissions().hasPermission(GAMEMASTER_PERMISSION))
                .executes(ctx -> runStatus(ctx, core)))
            // /blw flush
            .then(Commands.literal("flush")
                .requires(s -> s.permissions().hasPermission(GAMEMASTER_PERMISSION))
                .executes(ctx -> runFlush(ctx, core)))
            // bare /blw
            .executes(BrivarixCommand::runHelp);
    }

    // ── /blw ─────────────────────────────────────────────────────────────

    private static int runHelp(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        // The false flag keeps the reply to the sender instead of also broadcasting it to
        // operators.
        src.sendSuccess(() -> aqua("questhub.example — /blw quests [weekly] · /blw verify <code>"), false);
        // Brigadier treats a positive return as success; the failure paths below return 0.
        return 1;
    }

    // ── /blw verify ──────────────────────────────────────────────────────

    /** Validates the code and sends it off for verification asynchronously. */
    private static int runVerify(CommandContext<CommandSourceStack> ctx,
                                 BrivarixCore core,
                                 FabricAdapter adapter) throws CommandSyntaxException {
        String rawCode = StringArgumentType.getString(ctx, "code");
        // Normalizing before validation lets "123-456" become "123456" and pass, while "12a34"
        // shrinks to "1234" and fails the length check.
        String code = normalize(rawCode);
        CommandSourceStack source = ctx.getSource();
        ServerPlayer player;
        // Console and command-block sources have no player, so they get a failure message and no
        // verification request is sent.
        try {
            player = source.getPlayerOrException();
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }
        // Input with no digits at all, such as "abc", normalizes to "" and fails here on length 0.
        if (code.length() != 6 || !code.chars().allMatch(Character::isDigit)) {
            source.sendFailure(Component.literal("The code should be 6 digits. Check questhub.example/dashboard."));
            return 0;
        }

        UUID uuid     = player.getUUID();
        String username = player.getName().getString();
        // If the adapter has no server, the async response is dropped.
        MinecraftServer server = adapter.server();
        // Sent right away so the player gets feedback before the result arrives.
        source.sendSuccess(() -> gray("Verifying with questhub.example…"), false);

        // The result goes through server.execute, so respond runs as a server task rather than
        // wherever the core invokes the callback.
        core.verifyPlayer(uuid, username, code, result -> {
            if (server == null) return;
            server.execute(() -> respond(player, result));
        });
        // Returning 1 only means the request was sent; the linking outcome reaches the player
        // later through respond.
        return 1;
    }

    /** Routes the server's verify result to the right success / failure message. */
    private static void respond(ServerPlayer player, ApiClient.VerifyResult result) {
        // An arrow switch statement over the result; any constant not listed here sends no
        // message.
        switch (result) {
            case LINKED -> player.sendSystemMessage(Component.literal("")
                .append(boldColor("✓ ", ChatFormatting.GREEN))
                .append(color("Linked to questhub.example! ", ChatFormatting.GREEN))
                .append(color("Your profile is live at questhub.example", ChatFormatting.GRAY)));
            case INVALID_OR_EXPIRED -> player.sendSystemMessage(Component.literal("")
                .append(boldColor("✗ ", ChatFormatting.RED))
                .append(color("That code is invalid or expired. ", ChatFormatting.RED))
                .append(color("Grab a fresh one at questhub.example/dashboard.", ChatFormatting.GRAY)));
            case ALREADY_LINKED_ELSEWHERE -> player.sendSystemMessage(Component.literal("")
                .append(boldColor("✗ ", ChatFormatting.RED))
                .append(color("This Minecraft account is already linked to a different questhub.example user.",
                              ChatFormatting.RED)));
            case TRANSIENT_ERROR -> player.sendSystemMessage(Component.literal("")
                .append(boldColor("! ", ChatFormatting.GOLD))
                .append(color("Couldn't reach questhub.example right now. Try again in a minute.",
                              ChatFormatting.GOLD)));
        }
    }

    // ── /blw status ───────────────────────────────────────────────────────

    private static int runStatus(CommandContext<CommandSourceStack> ctx, BrivarixCore core) {
        // Three separate chat lines: a title, the running flag and the count of pending batched
        // keys read from the core.
        CommandSourceStack src = ctx.getSource();
        src.sendSuccess(() -> aqua("questhub.example status"), false);
        src.sendSuccess(() -> Component.literal(
            "  Running: " + (core.isRunning() ? "yes" : "no")), false);
        src.sendSuccess(() -> Component.literal(
            "  Pending batched keys: " + core.pendingKeyCount()), false);
        return 1;
    }

    // ── /blw flush ────────────────────────────────────────────────────────

    private static int runFlush(CommandContext<CommandSourceStack> ctx, BrivarixCore core) {
        // flushNow is called on the command path, and the reply is sent only after it returns.
        core.flushNow();
        CommandSourceStack src = ctx.getSource();
        src.sendSuccess(() -> green("Flush scheduled."), false);
        return 1;
    }

    // ── /blw quests ──────────────────────────────────────────────────────

    /**
     * Fetches the player's daily/weekly quests asynchronously, renders them
     * in chat (coloured bullets, progress bar, a "Complete" tag), and
     * deep-links to the full quest board on the site.
     */
    private static int runQuests(CommandContext<CommandSourceStack> ctx,
                                 BrivarixCore core,
                                 FabricAdapter adapter,
                                 boolean includeWeekly) throws CommandSyntaxException {
        CommandSourceStack source = ctx.getSource();
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal("Run this in-game as a player."));
            return 0;
        }
        UUID uuid = player.getUUID();
        // As in runVerify, the server captured here decides whether the callback renders anything.
        MinecraftServer server = adapter.server();

        // The callback gets an Optional board; renderQuests treats an empty one as an unreachable
        // site.
        core.fetchQuestBoard(uuid, includeWeekly, board -> {
            if (server == null) return;
            server.execute(() -> renderQuests(player, board, includeWeekly));
        });
        return 1;
    }

    /** Renders the fetched board into chat. */
    private static void renderQuests(ServerPlayer player,
                                     Optional<QuestBoard> boardOpt,
                                     boolean includeWeekly) {
        // An empty result sends one gold line and returns early, so the weekly hint, link prompt
        // and footer are skipped.
        if (boardOpt.isEmpty()) {
            player.sendSystemMessage(color("Couldn't reach questhub.example — try again in a moment.",
                ChatFormatting.GOLD));
            return;
        }
        QuestBoard board = boardOpt.get();
        // Only one list is shown per call: weekly when the weekly literal was typed, otherwise
        // daily.
        var lines = includeWeekly ? board.weekly() : board.daily();

        if (lines.isEmpty()) {
            player.sendSystemMessage(gray(includeWeekly
                ? "No weekly quests right now — check back after the weekly reset."
                : "No daily quests right now — check back after the daily reset."));
        } else {
            // The count of completed lines feeds the header; three quests with two completed give
            // "2/3 done".
            long done = lines.stream().filter(QuestBoard.QuestLine::completed).count();
            // Header: "Daily Quests  2/3 done"
            player.sendSystemMessage(Component.literal(" "));
            player.sendSystemMessage(Component.literal("")
                .append(color("✦ ", ChatFormatting.GOLD))
                .append(Component.literal(includeWeekly ? "Weekly Quests" : "Daily Quests")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD))
                .append(color("  " + done + "/" + lines.size() + " done", ChatFormatting.DARK_GRAY)));
            // Blank lines before and after the header set it apart from the quest entries.
            player.sendSystemMessage(Component.literal(" "));
            renderLines(player, lines);
        }

        // The weekly hint appears on the daily view even when the daily list is empty.
        if (!includeWeekly) {
            player.sendSystemMessage(Component.literal("")
                .append(color("Weekly quests live at ", ChatFormatting.GRAY))
                .append(color("/blw quests weekly", ChatFormatting.WHITE))
                .append(color(".", ChatFormatting.GRAY)));
        }
        // An unlinked board adds a prompt pointing at /blw verify.
        if (!board.verified()) {
            player.sendSystemMessage(Component.literal("")
                .append(color("Link your account to keep your rewards: ", ChatFormatting.YELLOW))
                .append(color("/blw verify <code>", ChatFormatting.WHITE)));
        }
        // Footer: clickable link to the website quest board.
        player.sendSystemMessage(Component.literal("")
            .append(color("➜ ", ChatFormatting.DARK_GRAY))
            .append(color("Manage your quests at ", ChatFormatting.GRAY))
            .append(Component.literal("questhub.example")
                .withStyle(s -> s.withColor(ChatFormatting.AQUA)
                    .applyFormat(ChatFormatting.UNDERLINE)
                    .withClickEvent(new ClickEvent.OpenUrl(URI.create(QUESTS_URL))))));
    }

    /** Each quest: a bullet + name, its description, and a progress bar. */
    private static void renderLines(ServerPlayer player, List<QuestBoard.QuestLine> lines) {
        // Each quest sends a name line, an optional description line, a progress line and a blank
        // spacer.
        for (var line : lines) {
            boolean isDone = line.completed();
            player.sendSystemMessage(Component.literal(" ")
                .append(color(isDone ? "✔ " : "▸ ", isDone ? ChatFormatting.GREEN : ChatFormatting.YELLOW))
                .append(Component.literal(line.name())
                    .withStyle(isDone ? ChatFormatting.GREEN : ChatFormatting.WHITE)));
            // Null or blank descriptions are skipped, so such quests take three messages instead
            // of four.
            if (line.description() != null && !line.description().isBlank()) {
                // Indent keeps description + bar visually nested under the quest.
                player.sendSystemMessage(Component.literal("     ")
                    .append(color(line.description(), ChatFormatting.GRAY)));
            }
            // Progress bar under the name — 10 ticks, green when done,
            // yellow while in progress.
            MutableComponent prog = Component.literal("     ")
                .append(progressBar(line.progress(), line.target(), isDone));
            // A completed quest shows "Complete" whatever its numbers are; otherwise the raw
            // counts show, e.g. "3 / 5".
            prog.append(isDone ? color("  Complete", ChatFormatting.GREEN)
                : color("  " + line.progress() + " / " + line.target(), ChatFormatting.GRAY));
            player.sendSystemMessage(prog);
            player.sendSystemMessage(Component.literal(" "));
        }
    }

    /** A 10-cell unicode progress bar; green on completion, yellow while active. */
    private static MutableComponent progressBar(long progress, long target, boolean completed) {
        final int cells = 10;
        // Completion forces all 10 cells. Otherwise a target of zero or less gives 0 cells and
        // avoids dividing by zero. Progress 3 of target 5 gives 10*3/5 = 6.0, rounded to 6 cells.
        // Progress 7 of target 3 gives 23.33, rounded to 23 and capped at 10. Negative progress
        // clamps to 0.
        int filled = completed ? cells
                : (target <= 0 ? 0 : (int) Math.max(0, Math.min(cells, Math.round(cells * (double) progress / target))));
        MutableComponent bar = Component.literal("");
        // At 0 cells only the empty segment is added, and at 10 only the filled one, so no
        // empty-string component is appended.
        if (filled > 0) {
            bar.append(color("▰".repeat(filled), completed ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
        }
        if (filled < cells) {
            bar.append(color("▱".repeat(cells - filled), ChatFormatting.DARK_GRAY));
        }
        return bar;
    }

    // ── helpers ──────────────────────────────────────────────────────────

    /** Strip any non-digit characters so a pasted "123-456" still works. */
    private static String normalize(String raw) {
        // Capacity is the raw length because the result can only shrink.
        StringBuilder sb = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // Only ASCII 0–9 is kept, so other Unicode digits and all separators are dropped.
            if (c >= '0' && c <= '9') sb.append(c);
        }
        return sb.toString();
    }

    /**
     * aqua, gray and green are fixed-colour shorthands for color.
     */
    private static MutableComponent aqua(String text) {
        return Component.literal(text).withStyle(ChatFormatting.AQUA);
    }

    private static MutableComponent gray(String text) {
        return Component.literal(text).withStyle(ChatFormatting.GRAY);
    }

    private static MutableComponent green(String text) {
        return Component.literal(text).withStyle(ChatFormatting.GREEN);
    }

    /**
     * Returns a new mutable literal so callers can keep appending to it, as the chat builders
     * above do.
     */
    private static MutableComponent color(String text, ChatFormatting color) {
        return Component.literal(text).withStyle(color);
    }

    /**
     * Used for the leading check, cross and bang glyphs in verify replies.
     */
    private static MutableComponent boldColor(String text, ChatFormatting color) {
        return Component.literal(text).withStyle(color, ChatFormatting.BOLD);
    }
}
