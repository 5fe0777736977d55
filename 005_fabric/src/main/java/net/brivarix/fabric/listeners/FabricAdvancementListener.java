package net.brivarix.fabric.listeners;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.brivarix.common.BrivarixCore;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Wires Fabric events to {@link BrivarixCore#tryUnlock} for the
 * hidden-advancement set.
 *
 * <p>One class, one {@link #registerAll()}. Per-player state is kept in
 * memory by UUID from {@code ServerPlayer.getUUID()} and dropped on disconnect.
 */
public final class FabricAdvancementListener {

    // ---- per-player rolling state (all under each player's own UUID) --------

    /** Deadly-dozen: 12 kills of any entity within this window. */
    private static final long DEADLY_DOZEN_WINDOW_MS = 60_000L;

    /**
     * Counted over DEADLY_DOZEN_WINDOW_MS; the twelfth kill inside one minute unlocks.
     */
    private static final int DEADLY_DOZEN_THRESHOLD = 12;

    /** A death this soon after placing TNT nearby counts as death-by-self. */
    private static final long DEATH_BY_SELF_WINDOW_MS = 10_000L;

    /** A death this soon after eating cake counts as death-by-cake. */
    private static final long DEATH_BY_CAKE_WINDOW_MS = 5_000L;

    /** All-nighter: eight hours of wall-clock time since joining. */
    private static final long ALL_NIGHTER_THRESHOLD_MS = 8L * 60L * 60L * 1000L; // 8 hours

    /**
     * Witch kills needed without the killer dying in between.
     */
    private static final int WITCH_HUNTER_TARGET = 10;

    private static final int SKYBRIDGER_TARGET = 1000;

    /** Full-inventory-genius: 64 distinct item types anywhere in the inventory. */
    private static final int FULL_INVENTORY_TARGET = 64;

    /**
     * Hotbar plus main grid; armour and offhand slots are excluded from swordmaster.
     */
    private static final int MAIN_INVENTORY_SLOTS = 36;

    /** 3:00 AM in overworld ticks. */
    private static final long THREE_AM_START_TICKS = 21_000L;

    /**
     * End is exclusive: ticks 21000 to 22999 of the day count as 3 AM.
     */
    private static final long THREE_AM_END_TICKS = 23_000L;

    /** Ticks between full sweeps over all online players, so polled checks
     *  don't depend on each player's own next event. */
    private static final int SWEEP_INTERVAL_TICKS = 100;

    private final BrivarixCore core;

    /**
     * Plain HashMap with no locking; every event handler registered here must run on the server
     * thread.
     */
    private final Map<UUID, Session> sessions = new HashMap<>();

    private int sweepCounter = 0;

    public FabricAdvancementListener(BrivarixCore core) {
        this.core = core;
    }

    private Session sessionFor(UUID uuid) {
        // Players with no join entry still get a session, but with joinedAtMs 0, so all-nighter
        // never fires for them.
        return sessions.computeIfAbsent(uuid, u -> new Session());
    }

    public void registerAll() {

        // ---- lifecycle ------------------------------------------------------

        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // A fresh session on every join discards any state kept for the same UUID.
            Session s = new Session();
            // Wall-clock time since login drives all-nighter.
            s.joinedAtMs = System.currentTimeMillis();
            sessions.put(handler.player.getUUID(), s);
        });

        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                sessions.remove(handler.player.getUUID()));

        // ---- chat: hello brivarix -----------------------------------------

        ServerMessageEvents.CHAT_MESSAGE.register((message, sender, params) -> {
            // Case-insensitive match anywhere in the message, e.g. "Well, HELLO Brivarix!"
            // unlocks.
            String content = message.signedContent().toLowerCase();
            if (content.contains("hello brivarix")) {
                core.tryUnlock(sender.getUUID(), sender.getName().getString(), "hello-brivarix");
            }
        });

        // ---- block break: three-am-diamond + (all-nighter sweep) ------------

        PlayerBlockBreakEvents.AFTER.register((world, player, pos, state, blockEntity) -> {
            if (state.getBlock() == Blocks.DIAMOND_ORE
                    || state.getBlock() == Blocks.DEEPSLATE_DIAMOND_ORE) {
                // Wraps the running clock into one day; e.g. 45500 gives 21500, inside the 3 AM
                // window.
                long timeOfDay = world.getOverworldClockTime() % 24000L;
                if (timeOfDay >= THREE_AM_START_TICKS && timeOfDay < THREE_AM_END_TICKS) {
                    core.tryUnlock(player.getUUID(), player.getName().getString(), "three-am-diamond");
                }
            }
            checkAllNighter(player);
        });

        // ---- deaths: witch-hunter, deadly-dozen, death-by-* -----------------

        ServerLivingEntityEvents.AFTER_DEATH.register((entity, damageSource) -> {
            // A player victim is handled as a death, never as a kill, even if killed by another
            // player.
            if (entity instanceof ServerPlayer victim) {
                onPlayerDeath(victim, damageSource);
                return;
            }

            // Only kills credited to a player count; environmental deaths are ignored.
            Entity attacker = damageSource.getEntity(); // the kill credit
            if (!(attacker instanceof ServerPlayer killer)) return;

            Session s = sessionFor(killer.getUUID());

            // witch-hunter: witch kills, reset when the killer dies
            if (entity.getType() == EntityType.WITCH) {
                s.witchKillsCleanRun++;
                if (s.witchKillsCleanRun >= WITCH_HUNTER_TARGET) {
                    core.tryUnlock(killer.getUUID(), killer.getName().getString(), "witch-hunter");
                }
            }

            // deadly-dozen: 12 kills of any entity type within 60s.
            long now = System.currentTimeMillis();
            s.recentKills.addLast(now);
            // Drops stamps older than the window from the front; stamps are appended in time
            // order, so the front is always oldest.
            while (!s.recentKills.isEmpty()
                    && now - s.recentKills.peekFirst() > DEADLY_DOZEN_WINDOW_MS) {
                s.recentKills.pollFirst();
            }
            if (s.recentKills.size() >= DEADLY_DOZEN_THRESHOLD) {
                core.tryUnlock(killer.getUUID(), killer.getName().getString(), "deadly-dozen");
            }

            checkAllNighter(killer);
        });

        // ---- void-kissed: player survives void damage -----------------------
        ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, baseDamage, damageTaken, blocked) -> {
            // Fires after void damage only while the player is still alive, so a fatal void hit
            // does not count.
            if (entity instanceof ServerPlayer p
                    && source.is(DamageTypes.FELL_OUT_OF_WORLD)
                    && p.isAlive() && p.getHealth() > 0.0f) {
                core.tryUnlock(p.getUUID(), p.getName().getString(), "void-kissed");
            }
        });

        // ---- name tags: jeb_ -> jeb-the-rainbow ----------------------------

        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            if (world.isClientSide()) return InteractionResult.PASS;
            if (!(player instanceof ServerPlayer p)) return InteractionResult.PASS;
            if (entity.getType() != EntityType.SHEEP) return InteractionResult.PASS;

            ItemStack held = p.getItemInHand(hand);
            if (held.getItem() != Items.NAME_TAG) return InteractionResult.PASS;

            // "jeb_" exactly, case-sensitive, compared against the name's plain string.
            Component name = held.get(DataComponents.CUSTOM_NAME);
            // Unnamed tags give null and are skipped.
            if (name != null && "jeb_".equals(name.getString())) {
                core.tryUnlock(p.getUUID(), p.getName().getString(), "jeb-the-rainbow");
            }
            return InteractionResult.PASS;
        });

        // ---- right-clicks: cake, end-of-world-bed, skybridger, TNT ----------

        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            if (world.isClientSide()) return InteractionResult.PASS;
            if (!(player instanceof ServerPlayer p)) return InteractionResult.PASS;

            Session s = sessionFor(p.getUUID());

            // cake: clicking any cake state counts as eating a slice.
            if (world.getBlockState(hitResult.getBlockPos()).getBlock() == Blocks.CAKE) {
                s.lastAteCakeAtMs = System.currentTimeMillis();
                return InteractionResult.PASS;
            }

            // end-of-world-bed: any bed clicked in the End.
            BlockState clicked = world.getBlockState(hitResult.getBlockPos());
            if (clicked.getBlock() instanceof BedBlock && world.dimension() == Level.END) {
                core.tryUnlock(p.getUUID(), p.getName().getString(), "end-of-world-bed");
                return InteractionResult.PASS;
            }

            // skybridger: 1000 blocks placed above y200, counted at the
            // position one off the clicked face.
            ItemStack held = p.getItemInHand(hand);
            // Counts every right-click with a block item, whether or not the placement actually
            // succeeds.
            if (held.getItem() instanceof BlockItem) {
                BlockPos placed = placedPos(hitResult);
                // Strictly above 200; y = 200 itself does not count.
                if (placed.getY() > 200) {
                    s.blocksAboveY200++;
                    if (s.blocksAboveY200 >= SKYBRIDGER_TARGET) {
                        core.tryUnlock(p.getUUID(), p.getName().getString(), "skybridger");
                    }
                }

                // death-by-self context: remember recent TNT placements.
                if (held.getItem() == Items.TNT) {
                    long now = System.currentTimeMillis();
                    // Trimmed only on a new TNT placement, so older entries may remain; the death
                    // check re-filters by time.
                    s.recentTnt.addLast(new Tnt(placed, now));
                    while (!s.recentTnt.isEmpty()
                            && now - s.recentTnt.peekFirst().placedAtMs > DEATH_BY_SELF_WINDOW_MS) {
                        s.recentTnt.pollFirst();
                    }
                }
            }

            checkAllNighter(p);
            return InteractionResult.PASS;
        });

        // ---- sweeps: polled checks for every online player ------------------

        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Runs every 100 ticks, five seconds at the normal 20 ticks per second.
            if (++sweepCounter < SWEEP_INTERVAL_TICKS) return;

            sweepCounter = 0;
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                checkAllNighter(p);
                checkFullInventory(p);
                checkSwordmaster(p);
            }
        });
    }

    // ---- death handling (void-kissed is handled on damage above) --------

    private void onPlayerDeath(ServerPlayer p, DamageSource cause) {
        Session s = sessionFor(p.getUUID());
        long now = System.currentTimeMillis();

        // death-by-cake: died within 5s of eating cake
        if (s.lastAteCakeAtMs > 0 && now - s.lastAteCakeAtMs <= DEATH_BY_CAKE_WINDOW_MS) {
            core.tryUnlock(p.getUUID(), p.getName().getString(), "death-by-cake");
        }

        // death-by-self: explosion death within 10s of placing TNT
        // within 8 blocks of the death position
        if (cause.is(DamageTypes.EXPLOSION) || cause.is(DamageTypes.PLAYER_EXPLOSION)) {
            BlockPos deathPos = p.blockPosition();
            for (Tnt tnt : s.recentTnt) {
                if (now - tnt.placedAtMs > DEATH_BY_SELF_WINDOW_MS) continue;
                // Squared distance, so 64 is a radius of 8 blocks.
                if (tnt.pos.distSqr(deathPos) <= 64.0D) {
                    core.tryUnlock(p.getUUID(), p.getName().getString(), "death-by-self");
                    break;
                }
            }
        }

        // Any death resets the per-life counters.
        s.recentKills.clear(); // deadly-dozen
        s.recentTnt.clear();
        s.lastAteCakeAtMs = 0;
        s.witchKillsCleanRun = 0;
        s.blocksAboveY200 = 0; // skybridger is "without dying"
    }

    // ---- all-nighter: online long enough since joining ------------------

    private void checkAllNighter(Player player) {
        Session s = sessionFor(player.getUUID());
        // joinedAtMs 0 marks a session made without a join event.
        if (s.allNighterFired || s.joinedAtMs == 0) return;
        if (System.currentTimeMillis() - s.joinedAtMs < ALL_NIGHTER_THRESHOLD_MS) return;
        s.allNighterFired = true; // fires once per session
        core.tryUnlock(player.getUUID(), player.getName().getString(), "all-nighter");
    }

    // ---- polled inventory checks ----------------------------------------

    /**
     * full-inventory-genius: at least {@value #FULL_INVENTORY_TARGET} distinct
     * item types across the whole inventory. Early-outs once the target is hit;
     * the distinct-type set is re-collected every sweep.
     */
    private void checkFullInventory(ServerPlayer p) {
        Session s = sessionFor(p.getUUID());
        if (s.fullInventoryFired) return;

        Set<Item> distinct = new HashSet<>();
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (!stack.isEmpty()) {
                distinct.add(stack.getItem());
            }
            // Once the target is reached the rest of the inventory need not be scanned.
            if (distinct.size() >= FULL_INVENTORY_TARGET) break; // early exit
        }

        if (distinct.size() >= FULL_INVENTORY_TARGET) {
            s.fullInventoryFired = true;
            core.tryUnlock(p.getUUID(), p.getName().getString(), "full-inventory-genius");
        }
    }

    /**
     * swordmaster-iron / -diamond / -netherite: every one of the main
     * inventory slots holds that tier's sword.
     */
    private void checkSwordmaster(ServerPlayer p) {
        Session s = sessionFor(p.getUUID());
        if (s.swordmasterIron && s.swordmasterDiamond && s.swordmasterNetherite) return;

        boolean iron = true;
        boolean diamond = true;
        boolean netherite = true;
        Inventory inv = p.getInventory();
        // Clamped so a smaller container can't index past its end.
        int n = Math.min(MAIN_INVENTORY_SLOTS, inv.getContainerSize());
        for (int i = 0; i < n; i++) {
            // Empty slots give a non-sword item, so any empty slot fails every tier.
            Item item = inv.getItem(i).getItem();
            if (item != Items.IRON_SWORD) iron = false;
            if (item != Items.DIAMOND_SWORD) diamond = false;
            if (item != Items.NETHERITE_SWORD) netherite = false;
        }

        // Each tier fires once per session, checked independently.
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

    // ---- helpers ---------------------------------------------------------

    /** The position a block is placed at: one step off the clicked face. */
    private static BlockPos placedPos(BlockHitResult hit) {
        // Clicking the top face at y 200 places at y 201, which counts for skybridger.
        return hit.getBlockPos().relative(hit.getDirection());
    }

    /** Per-player state, kept from join until disconnect. */
    private static final class Session {

        long joinedAtMs;

        boolean allNighterFired;

        /** Timestamps of kills within the deadly-dozen window. */
        final Deque<Long> recentKills = new ArrayDeque<>();

        int witchKillsCleanRun;

        long lastAteCakeAtMs;

        final Deque<Tnt> recentTnt = new ArrayDeque<>();

        /** Resets on death. */
        int blocksAboveY200;

        boolean fullInventoryFired;

        boolean swordmasterIron;

        boolean swordmasterDiamond;

        boolean swordmasterNetherite;
    }

    /** One TNT placement, compared against the death position for death-by-self. */
    private record Tnt(BlockPos pos, long placedAtMs) {
    }
}
