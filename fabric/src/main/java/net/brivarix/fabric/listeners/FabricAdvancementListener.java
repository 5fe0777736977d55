/*
 * Tracks per-player, memory-only progress toward achievement slugs and calls the core's tryUnlock
 * when a condition is met. registerAll hooks Fabric connection, chat, block-break, death, damage,
 * entity-use, block-use and end-of-tick events. Each handler reads or updates a Session in the
 * sessions map, keyed by player UUID. Timed conditions compare wall-clock millisecond timestamps;
 * the inventory conditions are polled from the tick hook every SWEEP_INTERVAL_TICKS ticks. A death
 * clears that life's counters but keeps the one-shot flags, which last until disconnect removes
 * the session.
 */
package net.brivarix.fabric.listeners;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.brivarix.common.BrivarixCore;
import net.brivarix.fabric.compat.McCompat;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Per-player trigger state + Fabric event hooks for the advancements port.
 *
 * <p>All per-player counters live here (memory-only). Slugs fire
 * via {@link BrivarixCore#tryUnlock(java.util.UUID, String, String)} and the
 * registered {@code AdvancementUnlockListener} handles the client toast +
 * chat broadcast.
 */
public final class FabricAdvancementListener {
    private final BrivarixCore core;
    /**
     * JOIN puts a fresh Session here and DISCONNECT removes it, while sessionFor can also create
     * one on demand for a UUID it has not seen.
     */
    private final Map<UUID, Session> sessions = new HashMap<>();

    public FabricAdvancementListener(BrivarixCore core) {
        this.core = core;
    }

    /**
     * Returns the existing session or creates one. A session created here has joinedAtMs 0, which
     * checkAllNighter treats as an unknown join time and skips.
     */
    private Session sessionFor(UUID uuid) {
        return sessions.computeIfAbsent(uuid, u -> new Session());
    }

    /**
     * All windows here are wall-clock milliseconds from System.currentTimeMillis, not game ticks.
     */
    private static final long DEADLY_DOZEN_WINDOW_MS = 60_000L;
    private static final int DEADLY_DOZEN_THRESHOLD = 12;
    private static final long DEATH_BY_SELF_WINDOW_MS = 10_000L;
    private static final long DEATH_BY_CAKE_WINDOW_MS = 5_000L;
    /**
     * 28,800,000 ms is 8 hours of connection since the JOIN handler ran.
     */
    private static final long ALL_NIGHTER_THRESHOLD_MS = 28_800_000L;
    private static final int WITCH_HUNTER_TARGET = 10;
    private static final int SKYBRIDGER_TARGET = 1_000;
    private static final int FULL_INVENTORY_TARGET = 36;
    private static final int MAIN_INVENTORY_SLOTS = 36;
    /**
     * Bounds of the 3 am to 5 am band within the 24,000-tick day; the start is inclusive and the
     * end exclusive.
     */
    private static final long THREE_AM_START_TICKS = 21_000L; // 3:00 am in day-cycle terms
    private static final long THREE_AM_END_TICKS = 23_000L; // 5:00 am
    /**
     * At the usual 20 ticks per second, the sweep runs about every 5 seconds.
     */
    private static final int SWEEP_INTERVAL_TICKS = 100;

    /**
     * Counts server ticks since the last sweep and is reset to 0 each time a sweep runs.
     */
    private int sweepCounter = 0;

    /**
     * Call once: each call adds another set of handlers, so every event would then be counted more
     * than once.
     */
    public void registerAll() {
        // Session lifecycle
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // Replacing any earlier session sets the timestamp that all-nighter measures from, and
            // starts all counters and flags fresh.
            Session s = new Session();
            s.joinedAtMs = System.currentTimeMillis();
            sessions.put(handler.player.getUUID(), s);
        });
        // Dropping the session discards all progress, so counters and one-shot flags start over on
        // the next join.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                sessions.remove(handler.player.getUUID()));

        // hello-brivarix — scan the signed content of each chat message.
        net.fabricmc.fabric.api.message.v1.ServerMessageEvents.CHAT_MESSAGE.register((message, sender, params) -> {
            // Lower-casing first makes the substring test case-insensitive, so "Hello BRIVARIX!"
            // also matches.
            String content = message.signedContent().toLowerCase();
            if (content.contains("hello brivarix")) {
                core.tryUnlock(sender.getUUID(), sender.getName().getString(), "hello-brivarix");
            }
        });

        // three-am-diamond — fire from after block-break when a player smashes
        // diamond ore while the overworld clock is between 3:00 and 5:00 am.
        PlayerBlockBreakEvents.AFTER.register((world, player, pos, state, blockEntity) -> {
            Block block = state.getBlock();
            if (block == Blocks.DIAMOND_ORE || block == Blocks.DEEPSLATE_DIAMOND_ORE) {
                // Only the time of day counts. For example, a clock of 45,000 gives 21,000 and
                // qualifies, while a remainder of exactly 23,000 does not.
                long t = world.getOverworldClockTime() % 24_000L;
                if (t >= THREE_AM_START_TICKS && t < THREE_AM_END_TICKS) {
                    core.tryUnlock(player.getUUID(), player.getName().getString(), "three-am-diamond");
                }
            }
            // Runs for every broken block, not only diamond ore, so mining also lets all-nighter
            // fire between sweeps.
            checkAllNighter(player);
        });

        // death-by-self + death-by-cake (on death) + witch-hunter, deadly-dozen
        // combat-triggered slugs. All fire off ServerLivingEntityEvents.AFTER_DEATH.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, damageSource) -> {
            // A dying player goes through onPlayerDeath and returns. Kills of players therefore
            // never count toward witch-hunter or deadly-dozen.
            if (entity instanceof ServerPlayer victim) {
                onPlayerDeath(victim, damageSource);
                return;
            }

            // A non-player entity died. If its killer is a player, count it for
            // witch-hunter + deadly-dozen.
            Entity attacker = damageSource.getEntity();
            // A kill is ignored when its source has no entity or the entity is not a server
            // player.
            if (attacker instanceof ServerPlayer killer) {
                Session s = sessionFor(killer.getUUID());
                if (entity.getType() == McCompat.witch()) {
                    // Counts witch kills in the current life; onPlayerDeath resets it to 0, so ten
                    // must be reached without dying. After that, tryUnlock is called again on
                    // every further witch kill.
                    s.witchKillsCleanRun++;
                    if (s.witchKillsCleanRun >= WITCH_HUNTER_TARGET) {
                        core.tryUnlock(killer.getUUID(), killer.getName().getString(), "witch-hunter");
                    }
                }
                long now = System.currentTimeMillis();
                s.recentKills.addLast(now);
                // Timestamps are appended in order, so the oldest is at the head. Trimming from
                // the front keeps only kills in the last 60 seconds, this one included: a kill
                // 60,000 ms old stays, one 60,001 ms old is dropped.
                while (!s.recentKills.isEmpty()
                        && now - s.recentKills.peekFirst() > DEADLY_DOZEN_WINDOW_MS) {
                    s.recentKills.pollFirst();
                }
                // Once twelve kills fall inside the window, every further qualifying kill calls
                // tryUnlock again; no fired flag is kept for this slug.
                if (s.recentKills.size() >= DEADLY_DOZEN_THRESHOLD) {
                    core.tryUnlock(killer.getUUID(), killer.getName().getString(), "deadly-dozen");
                }
                checkAllNighter(killer);
            }
        });

        // void-kissed — fire from damage whose source is FELL_OUT_OF_WORLD
        // while the player is still alive afterwards.
        ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, baseDamage, damageTaken, blocked) -> {
            // The alive and positive-health checks mean this fires only when the player survives
            // the void damage.
            if (entity instanceof ServerPlayer p &&
                source.is(DamageTypes.FELL_OUT_OF_WORLD) &&
                p.isAlive() && p.getHealth() > 0.0f) {
                core.tryUnlock(p.getUUID(), p.getName().getString(), "void-kissed");
            }
        });

        // jeb-the-rainbow — fire from UseEntityCallback when the player
        // interacts with a sheep holding a name tag named exactly "jeb_".
        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            // Works on the server side only. Every path returns PASS, so vanilla interaction
            // handling goes on as usual.
            if (world.isClientSide() || !(player instanceof ServerPlayer p)) {
                return InteractionResult.PASS;
            }
            if (entity.getType() != McCompat.sheep()) {
                return InteractionResult.PASS;
            }
            net.minecraft.world.item.ItemStack held = p.getItemInHand(hand);
            if (held.getItem() != Items.NAME_TAG) {
                return InteractionResult.PASS;
            }
            net.minecraft.network.chat.Component name = held.get(DataComponents.CUSTOM_NAME);
            // The match is exact and case-sensitive; name is null for a tag without a custom name.
            if (name != null && "jeb_".equals(name.getString())) {
                core.tryUnlock(p.getUUID(), p.getName().getString(), "jeb-the-rainbow");
            }
            return InteractionResult.PASS;
        });

        // Block-use-triggered slugs: skybridger, death-by-cake (eating cake),
        // end-of-world-bed, and TNT tracking for death-by-self.
        // UseBlockCallback fires on click-to-place for any held item, so only
        // held BlockItems count as placements.
        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            if (world.isClientSide() || !(player instanceof ServerPlayer p)) {
                return InteractionResult.PASS;
            }
            // Client-side calls and non-server players return above, before any session is
            // created.
            Session s = sessionFor(p.getUUID());
            var clickedBlock = world.getBlockState(hitResult.getBlockPos()).getBlock();
            // This branch returns before the placement logic, so clicking a cake never counts as a
            // placement, even with a block item in hand.
            if (clickedBlock == Blocks.CAKE) {
                // Clicking a cake block is eating it; remember when.
                s.lastAteCakeAtMs = System.currentTimeMillis();
                return InteractionResult.PASS;
            }
            net.minecraft.world.level.block.state.BlockState clicked =
                    world.getBlockState(hitResult.getBlockPos());
            // Any bed block counts; the dimension is compared with the End's level key.
            if (clicked.getBlock() instanceof net.minecraft.world.level.block.BedBlock
                    && world.dimension() == net.minecraft.world.level.Level.END) {
                core.tryUnlock(p.getUUID(), p.getName().getString(), "end-of-world-bed");
                return InteractionResult.PASS;
            }
            // Block placement from the hand: the new block goes next to the
            // clicked face.
            net.minecraft.world.item.ItemStack held = p.getItemInHand(hand);
            // Only block items count. The count comes from the click itself, with the target cell
            // computed by placedPos.
            if (held.getItem() instanceof net.minecraft.world.item.BlockItem) {
                BlockPos placed = placedPos(hitResult);
                // The test is strictly above 200, so a block at Y 200 is not counted. Death resets
                // the total, so it is per life.
                if (placed.getY() > 200) {
                    s.blocksAboveY200++;
                    if (s.blocksAboveY200 >= SKYBRIDGER_TARGET) {
                        core.tryUnlock(p.getUUID(), p.getName().getString(), "skybridger");
                    }
                }
                if (held.getItem() == Items.TNT) {
                    long now = System.currentTimeMillis();
                    s.recentTnt.addLast(new Tnt(placed, now));
                    // Trimmed from the head on each TNT placement, so only TNT from the last 10
                    // seconds remains. No other event trims this deque.
                    while (!s.recentTnt.isEmpty()
                            && now - s.recentTnt.peekFirst().placedAtMs > DEATH_BY_SELF_WINDOW_MS) {
                        s.recentTnt.pollFirst();
                    }
                }
            }
            checkAllNighter(p);
            return InteractionResult.PASS;
        });

        // Tick-driven sweeps: all-nighter, full-inventory-genius and the
        // swordmaster checks. Runs every SWEEP_INTERVAL_TICKS.
        ServerTickEvents.END_SERVER_TICK.register((server) -> {
            // sweepCounter is shared by all players, so one sweep checks every online player at
            // once.
            sweepCounter++;
            if (sweepCounter < SWEEP_INTERVAL_TICKS) {
                return;
            }
            sweepCounter = 0;
            // Each of the three checks returns early once its one-shot flags are set.
            for (var player : server.getPlayerList().getPlayers()) {
                checkAllNighter(player);
                checkFullInventory(player);
                checkSwordmaster(player);
            }
        });
    }

    /** Window-based death-by-cake + death-by-self + full-state reset on death. */
    private void onPlayerDeath(ServerPlayer p, DamageSource cause) {
        // Death time uses the same wall clock as the cake and TNT timestamps recorded in the
        // use-block handler.
        Session s = sessionFor(p.getUUID());
        long now = System.currentTimeMillis();

        // death-by-cake — the player just died within DEATH_BY_CAKE_WINDOW_MS of eating cake.
        if (s.lastAteCakeAtMs > 0 && now - s.lastAteCakeAtMs <= DEATH_BY_CAKE_WINDOW_MS) {
            core.tryUnlock(p.getUUID(), p.getName().getString(), "death-by-cake");
        }
        // death-by-self — an explosion killed the player within 8 blocks of TNT
        // they placed recently.
        if (cause.is(DamageTypes.EXPLOSION) || cause.is(DamageTypes.PLAYER_EXPLOSION)) {
            // Both explosion damage types qualify. The player's block position is the point
            // compared with each TNT position.
            BlockPos dp = p.blockPosition();
            for (Tnt tnt : s.recentTnt) {
                // Stale entries can remain because the deque is only trimmed when new TNT is
                // placed, so each one is checked against the 10-second window again here.
                if (now - tnt.placedAtMs > DEATH_BY_SELF_WINDOW_MS) {
                    continue;
                }
                // Squared distance avoids a square root, and 8 × 8 = 64. TNT offset by (4, 4, 4)
                // blocks, squared distance 48, counts; an offset of (5, 5, 5), at 75, does not.
                // The break stops at the first match.
                if (tnt.pos.distSqr(dp) <= 8.0 * 8.0) {
                    core.tryUnlock(p.getUUID(), p.getName().getString(), "death-by-self");
                    break;
                }
            }
        }

        // Reset per-life state so it doesn't carry into the respawn.
        s.recentKills.clear();
        // The one-shot flags and joinedAtMs are not touched, so all-nighter, full-inventory-genius
        // and the swordmaster slugs do not fire again after respawn.
        s.recentTnt.clear();
        s.lastAteCakeAtMs = 0;
        s.witchKillsCleanRun = 0;
        s.blocksAboveY200 = 0;
    }

    /**
     * Called from block-break, kills, block-use and the tick sweep; allNighterFired limits it to
     * one unlock per session.
     */
    private void checkAllNighter(Player player) {
        Session s = sessionFor(player.getUUID());
        if (s.allNighterFired || s.joinedAtMs == 0) {
            return;
        }
        // Measures time connected since JOIN, whether or not the player is active.
        if (System.currentTimeMillis() - s.joinedAtMs >= ALL_NIGHTER_THRESHOLD_MS) {
            s.allNighterFired = true;
            core.tryUnlock(player.getUUID(), player.getName().getString(), "all-nighter");
        }
    }

    private void checkFullInventory(ServerPlayer p) {
        Session s = sessionFor(p.getUUID());
        if (s.fullInventoryFired) {
            return;
        }
        // Counts distinct item types, so two stacks of the same item count once.
        Set<net.minecraft.world.item.Item> distinct = new HashSet<>();
        net.minecraft.world.entity.player.Inventory inv = p.getInventory();
        // Scans every container slot, armour and offhand included; the loop stops early once 36
        // distinct items are seen.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            var stack = inv.getItem(i);
            if (!stack.isEmpty()) {
                distinct.add(stack.getItem());
            }
            if (distinct.size() >= FULL_INVENTORY_TARGET) {
                break;
            }
        }
        // Needs at least 36 different item types held at the same time. The flag stops it firing
        // again before disconnect.
        if (distinct.size() >= FULL_INVENTORY_TARGET) {
            s.fullInventoryFired = true;
            core.tryUnlock(p.getUUID(), p.getName().getString(), "full-inventory-genius");
        }
    }

    /**
     * Each slug fires only when every scanned slot holds that exact sword. A single empty slot or
     * other item rules out all three.
     */
    private void checkSwordmaster(ServerPlayer p) {
        Session s = sessionFor(p.getUUID());
        if (s.swordmasterIron && s.swordmasterDiamond && s.swordmasterNetherite) {
            return;
        }
        net.minecraft.world.entity.player.Inventory inv = p.getInventory();
        // Limits the scan to the first 36 slots, the hotbar and main inventory of the vanilla
        // player inventory, so armour and offhand are left out.
        int n = Math.min(MAIN_INVENTORY_SLOTS, inv.getContainerSize());
        boolean iron = true;
        boolean diamond = true;
        boolean netherite = true;
        // Each flag starts true and is cleared by the first slot holding anything else. So once
        // any slot is scanned, at most one of the three can still be true.
        for (int i = 0; i < n; i++) {
            net.minecraft.world.item.Item item = inv.getItem(i).getItem();
            if (item != Items.IRON_SWORD) {
                iron = false;
            }
            if (item != Items.DIAMOND_SWORD) {
                diamond = false;
            }
            if (item != Items.NETHERITE_SWORD) {
                netherite = false;
            }
        }
        // Each flag makes its slug fire once per session; deaths do not clear it.
        if (iron && !s.swordmasterIron) {
            s.swordmasterIron = true;
            core.tryUnlock(p.getUUID(), p.getName().getString(), "swordmaster-iron");
        }
        if (diamond && !s.swordmasterDiamond) {
            s.swordmasterDiamond = true;
            core.tryUnlock(p.getUUID(), p.getName().getString(), "swordmaster-diamond");
        }
        if (netherite && !s.swordmasterNetherite) {
            s.swordmasterNetherite = true;
            core.tryUnlock(p.getUUID(), p.getName().getString(), "swordmaster-netherite");
        }
    }

    /**
     * Replicates vanilla's block placement target: clicking a face places a
     * block adjacent to it (in the face's direction).
     */
    private static BlockPos placedPos(BlockHitResult hit) {
        // For example, clicking the top face of the block at (0, 64, 0) gives direction UP and a
        // target of (0, 65, 0).
        return hit.getBlockPos().relative(hit.getDirection());
    }

    /**
     * One TNT placement kept for death-by-self: the target position and the wall-clock time of the
     * click.
     */
    private record Tnt(BlockPos pos, long placedAtMs) {}

    /**
     * Mutable state for one player's session, changed only by this listener's handlers.
     * onPlayerDeath clears the per-life fields; the flags are cleared only when the session is
     * removed.
     */
    private static final class Session {
        /**
         * 0 means the JOIN handler did not create this session.
         */
        long joinedAtMs;
        boolean allNighterFired;

        // deadly-dozen
        final Deque<Long> recentKills = new ArrayDeque<>();

        // witch-hunter
        int witchKillsCleanRun;

        // death-by-cake
        long lastAteCakeAtMs;

        // death-by-self
        final Deque<Tnt> recentTnt = new ArrayDeque<>();

        // skybridger
        int blocksAboveY200;

        // full-inventory-genius
        boolean fullInventoryFired;

        // swordmaster-iron / -diamond / -netherite
        boolean swordmasterIron;
        boolean swordmasterDiamond;
        boolean swordmasterNetherite;
    }
}
