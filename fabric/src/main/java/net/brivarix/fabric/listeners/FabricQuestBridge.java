/*
 * Turns Fabric server callbacks, and hook methods that other code calls directly, into quest
 * events and submits each one to QuestCore. registerAll wires the connection, death, damage,
 * block-break, dimension-change, entity-use, sleep, conversion and end-of-tick listeners, and the
 * public on* methods serve as further entry points. Every event goes through emit, which checks
 * the manifest again, applies the per-player rate limiter and builds an id from the player's
 * session UUID and a per-session sequence counter. Per-player state lives in concurrent maps keyed
 * by UUID: session counters, join time, biome and structure dwell candidates, and sensor latches.
 * A further map holds the last player to damage each mob, which links damage callbacks to later
 * death callbacks.
 */
package net.brivarix.fabric.listeners;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.brivarix.common.events.Event;
import net.brivarix.common.events.EventRateLimiter;
import net.brivarix.common.events.Manifest;
import net.brivarix.common.events.QuestCore;
import net.brivarix.common.platform.PluginLogger;
import net.brivarix.fabric.quest.FabricEntityInspector;
import net.brivarix.fabric.quest.FabricWhere;
import net.fabricmc.fabric.api.entity.event.v1.EntitySleepEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ConversionParams;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Shearable;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.equine.AbstractChestedHorse;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.EntityHitResult;

public final class FabricQuestBridge {

    /**
     * Minimum time a biome, and in pollStructures a structure, must stay unchanged before it
     * emits. Polls run about once a second, so a candidate first seen at t=0 fails at about 1000
     * and 2000 ms and emits on the first poll at or after 3000 ms.
     */
    private static final long BIOME_DWELL_MS = 3_000L;
    /**
     * onTick counts ticks up to this value and then resets, so all three pollers run on the 20th,
     * 40th, 60th tick and so on.
     */
    private static final int BIOME_POLL_TICKS = 20;   // ~1/sec cadence
    /**
     * Search radius in blocks for crediting a golem build or a finished brew to the nearest
     * player; with no player inside it the event is dropped.
     */
    private static final double NEAREST_PLAYER_RADIUS = 16.0;
    /**
     * Wider radius, used only for mob conversions.
     */
    private static final double CONVERT_RADIUS = 32.0;

    /**
     * Each constructor call sets this, so the latest bridge wins, and instance() returns null
     * until one has been built. volatile makes the assignment visible to threads other than the
     * constructing one.
     */
    private static volatile FabricQuestBridge instance;

    private final QuestCore core;
    private final FabricEntityInspector inspector;
    /**
     * Built here from the logger; emit consults it per player and event type and drops, without
     * notice, any event it refuses.
     */
    private final EventRateLimiter rateLimiter;
    private final PluginLogger log;

    /** Last player to DIRECTLY damage a living entity, with a timestamp. */
    private record AttackRecord(UUID player, long atMs) {}

    /**
     * Keyed by the damaged entity's UUID. An entry is removed when that entity dies, and records
     * older than FIRE_CREDIT_TTL_MS are pruned once the map grows past 2000 entries.
     */
    private final Map<UUID, AttackRecord> recentPlayerDamage = new ConcurrentHashMap<>();

    /**
     * How long a fire/freezing death still counts as a kill for the player who last DIRECTLY hit the mob.
     * A mob the player never touched is never attributed.
     */
    private static final long FIRE_CREDIT_TTL_MS = 60_000L;

    /**
     * A random session id per login; emit builds every event id from it, so ids from separate
     * logins of the same player have different session parts.
     */
    private final Map<UUID, UUID> sessionByPlayer = new ConcurrentHashMap<>();
    /**
     * Per-session sequence counter, reset to zero on join, so event ids within a session run 0, 1,
     * 2 and onward.
     */
    private final Map<UUID, AtomicLong> seqByPlayer = new ConcurrentHashMap<>();
    /**
     * Join timestamp used to compute the session.end duration; removed on quit.
     */
    private final Map<UUID, Long> joinTimeMs = new ConcurrentHashMap<>();

    // biome.enter dwell state per player.
    private final Map<UUID, String> biomeCandidate = new ConcurrentHashMap<>();
    /**
     * When the current biome candidate was first seen; the dwell is measured from here.
     */
    private final Map<UUID, Long> biomeCandidateSince = new ConcurrentHashMap<>();
    /**
     * Last biome that emitted biome.enter. The same biome emits again only after some other biome
     * has emitted in between, because this entry is otherwise cleared only on join and quit.
     */
    private final Map<UUID, String> lastBiome = new ConcurrentHashMap<>();
    /**
     * Sampler cadence counter; only onTick reads or writes it.
     */
    private int biomeTick = 0;

    // structure.enter dwell state per player: same candidate model as biomes. Fed from the same
    // throttled tick.
    private final Map<UUID, String> structureCandidate = new ConcurrentHashMap<>();
    private final Map<UUID, Long> structureCandidateSince = new ConcurrentHashMap<>();
    /**
     * Last structure that emitted. Unlike lastBiome, it is cleared whenever the player stands
     * outside every structure.
     */
    private final Map<UUID, String> lastStructure = new ConcurrentHashMap<>();

    // Sensor detectors: per-player latch of currently satisfied condition keys. A key emits on
    // false->true and clears when it goes false, so a continuing state is one event, not one per poll.
    private final Map<UUID, Set<String>> sensorSatisfied = new ConcurrentHashMap<>();

    /**
     * Besides storing its collaborators, this replaces the static instance. It registers no
     * listeners: registerAll must be called afterwards for the Fabric callbacks to fire.
     */
    public FabricQuestBridge(QuestCore core, FabricEntityInspector inspector, PluginLogger logger) {
        this.core = core;
        this.inspector = inspector;
        this.rateLimiter = new EventRateLimiter(logger);
        this.log = logger;
        instance = this;
    }

    /** Resolve the bridge from anywhere. */
    public static FabricQuestBridge instance() {
        return instance;
    }

    /**
     * Each call adds another full set of listeners to the Fabric events, so calling it twice would
     * emit every event twice.
     */
    public void registerAll() {
        // The connection handler argument exposes the connecting ServerPlayer through its player
        // field, which is passed on.
        ServerPlayConnectionEvents.JOIN.register(
                (h, s, server) -> onJoin(h.player));
        ServerPlayConnectionEvents.DISCONNECT.register(
                (h, s) -> onQuit(h.player));

        ServerLivingEntityEvents.AFTER_DEATH.register(this::onDeath);
        ServerLivingEntityEvents.AFTER_DAMAGE.register(this::onAfterDamage);
        PlayerBlockBreakEvents.AFTER.register(
                (world, player, pos, state, blockEntity) -> onBlockBreak(world, player, pos, state));
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register(this::onChangeLevel);

        UseEntityCallback.EVENT.register(this::onUseEntity);
        // Edge-triggered: one event per sleep start.
        EntitySleepEvents.START_SLEEPING.register(this::onStartSleeping);
        ServerLivingEntityEvents.MOB_CONVERSION.register(this::onConvert);

        // The end-of-tick listener drives the biome, structure and sensor pollers.
        ServerTickEvents.END_SERVER_TICK.register(this::onTick);
    }

    // ---- session lifecycle -------------------------------------------------

    private void onJoin(ServerPlayer p) {
        UUID uuid = p.getUUID();
        // A fresh session id and a zeroed counter on each login give this login's events a new id
        // space even if emit had already created them lazily.
        sessionByPlayer.put(uuid, UUID.randomUUID());
        seqByPlayer.put(uuid, new AtomicLong());
        joinTimeMs.put(uuid, System.currentTimeMillis());
        // Wipes the dwell and sensor latches so every condition is evaluated from scratch, and any
        // condition already true emits on the first poll.
        clearSamplerState(uuid);
        emit(uuid, "session.start", FabricWhere.of(p), null, Map.of());
    }

    private void onQuit(ServerPlayer p) {
        UUID uuid = p.getUUID();
        Long jt = joinTimeMs.remove(uuid);
        // With no recorded join time the duration is reported as 0 rather than failing.
        long dur = jt != null ? System.currentTimeMillis() - jt : 0L;
        // Emitted before the session and counter are removed, so session.end still carries this
        // login's session id and takes the next sequence number.
        emit(uuid, "session.end", FabricWhere.of(p), null, Map.of("duration_ms", dur));
        // Drop all per-player state after the final event.
        sessionByPlayer.remove(uuid);
        seqByPlayer.remove(uuid);
        clearSamplerState(uuid);
    }

    // ---- kills / deaths ----------------------------------------------------

    // Remember the last player to directly hit this living entity.
    private void onAfterDamage(LivingEntity entity, DamageSource source,
                               float baseDamage, float damage, boolean blocked) {
        if (entity instanceof ServerPlayer) return; // only record mob attacks by players
        // getEntity is the entity credited as causing the damage, so an arrow shot by a player
        // also records that player. Each new hit overwrites the earlier record with the current
        // time.
        if (source.getEntity() instanceof ServerPlayer sp) {
            recentPlayerDamage.put(entity.getUUID(), new AttackRecord(sp.getUUID(), System.currentTimeMillis()));
            // Pruning starts only past 2000 entries and drops only records older than
            // FIRE_CREDIT_TTL_MS, so the map can stay above 2000 while many mobs were hit within
            // the last minute.
            if (recentPlayerDamage.size() > 2000) {
                long now = System.currentTimeMillis();
                recentPlayerDamage.entrySet().removeIf(e -> now - e.getValue().atMs() > FIRE_CREDIT_TTL_MS);
            }
        }
    }

    // Single death dispatch. Players record a player.death; mob deaths yield at most one
    // entity.kill with the killer credited by precedence: direct kill credit, then a fire/freezing
    // death credited to the player who directly hit the mob recently.
    private void onDeath(LivingEntity entity, DamageSource src) {
        if (entity instanceof ServerPlayer victim) {
            // The cause is the damage source's message id; with a null source no cause key is
            // added.
            String cause = src != null ? src.getMsgId() : null;
            emit(victim.getUUID(), "player.death", FabricWhere.of(victim), null,
                    cause != null ? Map.of("cause", cause) : Map.of());
            // Player deaths never produce entity.kill and leave recentPlayerDamage untouched.
            return;
        }
        // Drop the attack record even when kills aren't emitted.
        if (!core.manifest().emitsEvent("entity.kill")) {
            recentPlayerDamage.remove(entity.getUUID());
            return;
        }
        ServerPlayer killer = null;
        // Kill credit is checked first: when it names a player, the fire and freezing rule is
        // never consulted.
        if (entity.getKillCredit() instanceof ServerPlayer credited) {
            killer = credited;
        } else if (src != null
                && (src.is(DamageTypeTags.IS_FIRE) || src.is(DamageTypeTags.IS_FREEZING))) {
            // Only fire or freezing deaths look back at the record. For example, when kill credit
            // is not a player, a hit at t=0 followed by burning to death at t=45000 ms credits the
            // hitter, since 45000 <= 60000, while a death at t=61000 does not.
            AttackRecord rec = recentPlayerDamage.get(entity.getUUID());
            if (rec != null && System.currentTimeMillis() - rec.atMs() <= FIRE_CREDIT_TTL_MS
                    && entity.level() instanceof ServerLevel sl) {
                // getPlayer returns null for a player no longer online, which leaves the kill
                // uncredited.
                killer = sl.getServer().getPlayerList().getPlayer(rec.player());
            }
        }
        // Removed whether or not a killer was found, so a dead mob's UUID does not keep a record.
        recentPlayerDamage.remove(entity.getUUID());
        if (killer == null) return;
        // Context keys describe only what occurred: a fist kill simply carries no weapon key.
        String weapon = resolveWeapon(src, killer);
        String damageType = damageTypeOf(src);
        Entity mount = entity.getVehicle();
        // This is the dead mob's own vehicle, not the killer's: a mob killed while riding a horse
        // reports vehicle "horse", the path of the horse's type id.
        Identifier mid = mount != null ? BuiltInRegistries.ENTITY_TYPE.getKey(mount.getType()) : null;
        String vehicle = mid == null ? null : mid.getPath();
        // A kill ships when it matched a target species OR carries any situational context.
        boolean speciesGated = gatedSpecies(null, entity);
        // For example, an ungated species punched to death with no tagged damage type and no
        // vehicle has all four facts empty and is dropped. The same kill by arrow carries weapon
        // "bow" and damage_type "projectile" and goes on.
        if (!speciesGated && weapon == null && damageType == null && vehicle == null) return;
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        String species = id == null ? null : id.getPath();
        Event.Where where = FabricWhere.of(entity);
        // The manifest predicate sees the species path and the biome at the mob's position; if it
        // rejects them, nothing is emitted.
        if (!core.manifest().passesPredicate("entity.kill", null, species, null, biomeOf(where))) return;
        // Context keys ride the payload only when present.
        Map<String, Object> payload = new HashMap<>();
        if (weapon != null) payload.put("weapon", weapon);
        if (damageType != null) payload.put("damage_type", damageType);
        if (vehicle != null) payload.put("vehicle", vehicle);
        // The subject describes the dead entity. The payload is passed as null rather than as an
        // empty map when no context key was found.
        emit(killer.getUUID(), "entity.kill", where, inspector.describe(entity),
                payload.isEmpty() ? null : payload);
    }

    /** Coarse damage-type family of the source, or null when none matches. */
    private static String damageTypeOf(DamageSource src) {
        // Tags are tested in a fixed order and the first match wins, so a source carrying both the
        // fire and projectile tags reports "fire".
        if (src == null) return null;
        if (src.is(DamageTypeTags.IS_FIRE)) return "fire";
        if (src.is(DamageTypeTags.IS_FALL)) return "fall";
        if (src.is(DamageTypeTags.IS_EXPLOSION)) return "explosion";
        if (src.is(DamageTypeTags.IS_LIGHTNING)) return "lightning";
        if (src.is(DamageTypeTags.IS_FREEZING)) return "freezing";
        if (src.is(DamageTypeTags.IS_PROJECTILE)) return "projectile";
        return null;
    }

    /**
     * The direct damage entity takes precedence, then the killer's main hand. ThrownTrident is
     * tested before AbstractArrow because it extends AbstractArrow and would otherwise report
     * "bow"; any other arrow, crossbow arrows included, reports "bow". A melee kill with a trident
     * in hand also reports "trident", and anything else yields null.
     */
    private static String resolveWeapon(DamageSource src, ServerPlayer killer) {
        if (src != null) {
            Entity direct = src.getDirectEntity();
            if (direct instanceof ThrownTrident) return "trident";
            if (direct instanceof AbstractArrow) return "bow";
        }
        if (killer.getMainHandItem().getItem() == Items.TRIDENT) return "trident";
        return null;
    }

    // ---- block / world / advancement ---------------------------------------

    private void onBlockBreak(Level world, Player player, BlockPos pos, BlockState state) {
        // Runs after the block is gone, so its type comes from the state the event passes rather
        // than from the world.
        Manifest m = core.manifest();
        if (!m.emitsEvent("block.mine") || !(player instanceof ServerPlayer p)) return;
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // The full namespaced id, whereas species checks use only the path.
        String blockType = id == null ? null : id.toString();
        // Only block types the manifest gates are reported.
        if (blockType == null || !m.gatesBlock(blockType)) return;
        Event.Where where = FabricWhere.of(world, pos);
        // The predicate receives the block type and the biome at the block; the species slot does
        // not apply here.
        if (!m.passesPredicate("block.mine", blockType, null, null, biomeOf(where))) return;
        // The structure fact rides as context.
        emit(p.getUUID(), "block.mine", where, null, blockPayload(blockType, p, structureAt(p.level(), pos)));
    }

    private void onChangeLevel(ServerPlayer player, ServerLevel origin, ServerLevel destination) {
        if (!core.manifest().emitsEvent("dimension.change")) return;
        // The payload carries the full dimension ids of origin and destination; the location is
        // read from the player after the move.
        emit(player.getUUID(), "dimension.change", FabricWhere.of(player), null,
                Map.of("from", origin.dimension().identifier().toString(),
                        "to", destination.dimension().identifier().toString()));
    }

    /** Called once per advancement grant. */
    public void onAdvancement(ServerPlayer p, Identifier advancementId) {
        // Null arguments are ignored. This event carries no location.
        if (p == null || advancementId == null) return;
        if (!core.manifest().emitsEvent("advancement.earned")) return;
        // The full namespaced id is used, and any id containing "recipes/" anywhere is dropped
        // below, whatever its namespace.
        String id = advancementId.toString();
        // Recipe unlocks are not earned advancements; drop them.
        if (id.contains("recipes/")) return;
        emit(p.getUUID(), "advancement.earned", null, null, Map.of("advancement_id", id));
    }

    private void onConvert(Mob previous, Mob converted, ConversionParams params) {
        // previous is the mob that was replaced and converted is the new one: the location and
        // subject describe the new mob, while from_type holds the path of the old mob's type.
        if (previous == null || converted == null) return;
        if (!core.manifest().emitsEvent("entity.convert")) return;
        // Credited to the nearest player within range.
        Player nearest = converted.level().getNearestPlayer(
                converted.getX(), converted.getY(), converted.getZ(), CONVERT_RADIUS, false);
        // No player within CONVERT_RADIUS, or a nearest player that is not a ServerPlayer, means
        // no event.
        if (!(nearest instanceof ServerPlayer p)) return;
        Identifier fromId = BuiltInRegistries.ENTITY_TYPE.getKey(previous.getType());
        String fromType = fromId == null ? null : fromId.getPath();
        if (fromType == null) return;
        emit(p.getUUID(), "entity.convert", FabricWhere.of(converted), inspector.describe(converted),
                Map.of("from_type", fromType));
    }

    /**
     * Server-side, main-hand only. Always returns PASS so vanilla behavior runs untouched.
     */
    private InteractionResult onUseEntity(Player player, Level world, InteractionHand hand,
                                          Entity entity, EntityHitResult hit) {
        // Client-side calls and off-hand uses are ignored, so one click is checked at most once.
        if (world.isClientSide() || hand != InteractionHand.MAIN_HAND
                || !(player instanceof ServerPlayer p)) return InteractionResult.PASS;
        if (!core.manifest().emitsEvent("entity.interact")) return InteractionResult.PASS;
        ItemStack held = p.getItemInHand(hand);
        Item item = held.getItem();
        // Each branch also requires the entity to be in a state where the action applies: a
        // chested animal that has no chest yet, a name tag carrying a custom name, or a shearable
        // entity ready for shearing.
        if (item == Items.CHEST && entity instanceof AbstractChestedHorse ch && !ch.hasChest()) {
            emitInteract(p, "put_chest", entity);
        } else if (item == Items.BUCKET && entity instanceof Cow) {
            emitInteract(p, "milk", entity);
        } else if (item == Items.NAME_TAG && entity instanceof LivingEntity && !(entity instanceof Player)
                && held.has(DataComponents.CUSTOM_NAME)) {
            // Only a name tag that actually carries a name counts.
            emitInteract(p, "name", entity);
        } else if (item == Items.SHEARS && entity instanceof Shearable s && s.readyForShearing()) {
            emitInteract(p, "shear", entity);
        }
        return InteractionResult.PASS;
    }

    // ---- periodic samplers -------------------------------------------------

    private void onTick(MinecraftServer server) {
        // Pre-increment: the pollers run on calls 20, 40, 60 and so on, and every other call
        // returns at once.
        if (++biomeTick < BIOME_POLL_TICKS) return;
        biomeTick = 0;
        pollBiomes(server.getPlayerList().getPlayers());
        pollStructures(server.getPlayerList().getPlayers());
        // Inventory/equipment/position sensors.
        pollSensors(server.getPlayerList().getPlayers());
    }

    /**
     * Sensor poll. One latch bit per condition key; an event emits on false->true.
     */
    public void pollSensors(List<ServerPlayer> players) {
        // A null sensors block disables all three sensor families; inside it, each family list may
        // be null on its own.
        Manifest.Sensors s = core.manifest().sensors();
        if (s == null) return;
        for (ServerPlayer p : players) {
            // The latch set is created lazily and dropped by clearSamplerState on join and quit, so
            // every condition already true at login emits once in the first poll.
            Set<String> sat = sensorSatisfied.computeIfAbsent(p.getUUID(), k -> ConcurrentHashMap.newKeySet());
            if (s.holdItems() != null) {
                for (Manifest.HoldItem h : s.holdItems()) {
                    // The key includes the minimum count, so two hold rules for one item with
                    // different thresholds latch independently. For example, with a minimum of 5,
                    // counts of 4, 5, 6, 3, 5 over five polls emit only on the second and fifth.
                    sensorEdge(p, sat, "hold:" + h.item() + ":" + h.minCount(),
                            countItem(p, h.item()) >= h.minCount(),
                            "inventory.hold", Map.of("item", h.item(), "min_count", h.minCount()));
                }
            }
            if (s.wornItems() != null) {
                // Only the head slot is compared, and it is read once per player per poll.
                String helmet = helmetId(p);
                for (String item : s.wornItems()) {
                    sensorEdge(p, sat, "worn:" + item, item.equals(helmet),
                            "equipment.worn", Map.of("item", item));
                }
            }
            if (s.yBands() != null) {
                int y = p.blockPosition().getY();
                for (Manifest.YBand b : s.yBands()) {
                    // Bounds are inclusive and a null bound is open: with lo null and hi 16, y 16
                    // is inside and y 17 is not.
                    boolean in = (b.lo() == null || y >= b.lo()) && (b.hi() == null || y <= b.hi());
                    sensorEdge(p, sat, "y:" + b.band(), in, "position.reach", Map.of("band", b.band()));
                }
            }
        }
    }

    /**
     * Set.add returns true only on a false-to-true change, so one event fires per entry into the
     * condition. A false reading clears the key, so the next true reading fires again.
     */
    private void sensorEdge(ServerPlayer p, Set<String> sat, String id, boolean satisfied,
                            String type, Map<String, Object> payload) {
        if (satisfied) {
            if (sat.add(id)) emit(p.getUUID(), type, FabricWhere.of(p), null, payload);
        } else {
            sat.remove(id);
        }
    }

    /**
     * Sums counts over every slot the inventory container reports, comparing full namespaced item
     * ids; two stacks of 32 and 10 of the item give 42.
     */
    private static int countItem(ServerPlayer p, String itemId) {
        Inventory inv = p.getInventory();
        int total = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack st = inv.getItem(i);
            if (!st.isEmpty()
                    && BuiltInRegistries.ITEM.getKey(st.getItem()).toString().equals(itemId)) {
                total += st.getCount();
            }
        }
        return total;
    }

    /**
     * Null for an empty head slot, which never equals a configured item.
     */
    private static String helmetId(ServerPlayer p) {
        ItemStack h = p.getItemBySlot(EquipmentSlot.HEAD);
        return h.isEmpty() ? null : BuiltInRegistries.ITEM.getKey(h.getItem()).toString();
    }

    /**
     * Candidate dwell across ticks. A biome that persists {@value #BIOME_DWELL_MS}ms emits
     * biome.enter once; a brief flicker through another biome never reaches dwell.
     */
    public void pollBiomes(List<ServerPlayer> players) {
        // A changed biome only records the candidate and its start time. A later poll that sees
        // the same biome emits once the dwell has elapsed and the biome differs from the last one
        // emitted.
        if (!core.manifest().emitsEvent("biome.enter")) return;
        long now = System.currentTimeMillis();
        for (ServerPlayer p : players) {
            UUID uuid = p.getUUID();
            Event.Where where = FabricWhere.of(p);
            String biome = where == null ? null : where.biome();
            // Players whose location or biome cannot be resolved are skipped, and their state is
            // left unchanged.
            if (biome == null) continue;
            // For example, a player whose last emitted biome was forest crosses into plains, so
            // plains becomes the candidate, then returns a second later. Forest becomes the
            // candidate again but equals lastBiome, so nothing emits.
            if (!biome.equals(biomeCandidate.get(uuid))) {
                biomeCandidate.put(uuid, biome);
                biomeCandidateSince.put(uuid, now);
                continue;
            }
            Long since = biomeCandidateSince.get(uuid);
            // The null check covers a start time that is missing even though the candidate
            // matched.
            if (since != null && now - since >= BIOME_DWELL_MS
                    && !biome.equals(lastBiome.get(uuid))) {
                lastBiome.put(uuid, biome);
                emit(uuid, "biome.enter", where, null, Map.of("biome", biome));
            }
        }
    }

    /** A golem was built; credited to the nearest player within range. */
    public void onGolemBuilt(ServerLevel level, Entity golem) {
        // No builder is known here, so the nearest player within NEAREST_PLAYER_RADIUS of the
        // golem is credited; with none the event is dropped.
        if (!core.manifest().emitsEvent("entity.build")) return;
        if (!(level.getNearestPlayer(golem.getX(), golem.getY(), golem.getZ(),
                NEAREST_PLAYER_RADIUS, false) instanceof ServerPlayer p)) return;
        emit(p.getUUID(), "entity.build", FabricWhere.of(golem), inspector.describe(golem), null);
    }

    /** Breeding, gated by species. */
    public void onBreed(ServerPlayer breeder, Entity child) {
        if (breeder == null || child == null) return;
        // Passing the event type checks both that entity.breed is emitted and that the child's
        // species path is gated.
        if (!gatedSpecies("entity.breed", child)) return;
        emit(breeder.getUUID(), "entity.breed", FabricWhere.of(child), inspector.describe(child), null);
    }

    /** A status effect gained; `effectId` is the effect's registry key. */
    public void onEffectGained(ServerPlayer p, Identifier effectId) {
        if (p == null || effectId == null) return;
        if (!core.manifest().emitsEvent("effect.gained")) return;
        // The payload is the full namespaced effect id.
        emit(p.getUUID(), "effect.gained", FabricWhere.of(p), null,
                Map.of("effect", effectId.toString()));
    }

    /** Totem of Undying used. */
    public void onTotem(ServerPlayer p) {
        if (p == null) return;
        if (!core.manifest().emitsEvent("item.totem")) return;
        emit(p.getUUID(), "item.totem", FabricWhere.of(p), null, Map.of());
    }

    /** Tamed by the given owner, gated by species. */
    public void onTame(Entity animal, ServerPlayer owner) {
        if (owner == null || animal == null) return;
        // Same double gate as breeding: entity.tame must be emitted and the animal's species
        // gated.
        if (!gatedSpecies("entity.tame", animal)) return;
        emit(owner.getUUID(), "entity.tame", FabricWhere.of(animal), inspector.describe(animal), null);
    }

    /** Mounted: reported as an entity.interact with the "mount" action. */
    public void onMount(ServerPlayer rider, Entity vehicle) {
        if (rider == null || vehicle == null) return;
        // The entity.interact and "mount" action gates are applied inside emitInteract.
        emitInteract(rider, "mount", vehicle);
    }

    /** Smithing result taken. */
    public void onSmith(ServerPlayer player, ItemStack result) {
        log.info("[SMITHDBG] onSmith called: player=" + (player == null ? "null" : player.getUUID())
                + " result=" + (result == null ? "null" : BuiltInRegistries.ITEM.getKey(result.getItem()))
                + " empty=" + (result != null && result.isEmpty())
                + " emits=" + core.manifest().emitsEvent("item.smith"));
        // A missing or empty result emits nothing; the payload is the result's full item id.
        if (player == null || result == null || result.isEmpty()) return;
        if (!core.manifest().emitsEvent("item.smith")) return;
        Identifier id = BuiltInRegistries.ITEM.getKey(result.getItem());
        if (id == null) return;
        emit(player.getUUID(), "item.smith", FabricWhere.of(player), null, Map.of("result", id.toString()));
    }

    /** Block placed by a player; reads the block now at `pos`. */
    public void onBlockPlace(ServerPlayer p, Level level, BlockPos pos) {
        Manifest m = core.manifest();
        if (!m.emitsEvent("block.place") || p == null) return;
        // Reads the world, so the placed block must already be at pos when this is called;
        // whatever state is there is reported.
        Identifier id = BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock());
        String blockType = id == null ? null : id.toString();
        // Only block types the manifest gates are reported.
        if (blockType == null || !m.gatesBlock(blockType)) return;
        Event.Where where = FabricWhere.of(level, pos);
        if (!m.passesPredicate("block.place", blockType, null, null, biomeOf(where))) return;
        // Structure rides as payload, never as a predicate.
        emit(p.getUUID(), "block.place", where, null, blockPayload(blockType, p, structureAt(p.level(), pos)));
    }

    /** Item consumed. */
    public void onConsume(ServerPlayer p, ItemStack stack) {
        if (p == null || stack == null || stack.isEmpty()) return;
        if (!core.manifest().emitsEvent("item.consume")) return;
        // An empty stack emits nothing; the payload is the consumed item's full id.
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null) return;
        emit(p.getUUID(), "item.consume", FabricWhere.of(p), null, Map.of("item", id.toString()));
    }

    /** Fish caught; `loot` is the caught stack. */
    public void onFish(ServerPlayer p, ItemStack loot) {
        if (p == null || loot == null || loot.isEmpty()) return;
        if (!core.manifest().emitsEvent("item.fish")) return;
        Identifier id = BuiltInRegistries.ITEM.getKey(loot.getItem());
        if (id == null) return;
        emit(p.getUUID(), "item.fish", FabricWhere.of(p), null, Map.of("item", id.toString()));
    }

    /** Item enchanted. */
    public void onEnchant(ServerPlayer p, ItemStack item) {
        if (p == null || item == null || item.isEmpty()) return;
        if (!core.manifest().emitsEvent("item.enchant")) return;
        Identifier id = BuiltInRegistries.ITEM.getKey(item.getItem());
        if (id == null) return;
        emit(p.getUUID(), "item.enchant", FabricWhere.of(p), null, Map.of("item", id.toString()));
    }

    /**
     * Brew completed; credited to the nearest player within range. The potion reported is the
     * first non-empty result's item.
     */
    public void onBrew(Level level, BlockPos pos, List<ItemStack> results) {
        if (!core.manifest().emitsEvent("item.brew")) return;
        // Distance is measured from the block centre, offset by 0.5 on each axis.
        Player nearest = level.getNearestPlayer(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                NEAREST_PLAYER_RADIUS, false);
        if (!(nearest instanceof ServerPlayer p)) return;
        String potion = null;
        // Stops at the first non-empty result that has a registry id. With none, the payload is
        // empty but the event still emits.
        for (ItemStack r : results) {
            if (r == null || r.isEmpty()) continue;
            Identifier id = BuiltInRegistries.ITEM.getKey(r.getItem());
            if (id != null) { potion = id.toString(); break; }
        }
        emit(p.getUUID(), "item.brew", FabricWhere.of(level, pos), null,
                potion != null ? Map.of("potion", potion) : Map.of());
    }

    /** Trade taken; the result item rides as payload when present. */
    public void onTrade(ServerPlayer p, ItemStack result, Merchant merchant) {
        if (p == null) return;
        if (!core.manifest().emitsEvent("villager.trade")) return;
        // Starts as an empty map, so the trade still emits without a usable result item.
        Map<String, Object> payload = Map.of();
        if (result != null && !result.isEmpty()) {
            Identifier id = BuiltInRegistries.ITEM.getKey(result.getItem());
            if (id != null) payload = Map.of("item", id.toString());
        }
        // The merchant is the subject when it is an entity.
        Event.Subject subject = merchant instanceof Entity e
                ? inspector.describe(e) : null;
        emit(p.getUUID(), "villager.trade", FabricWhere.of(p), subject, payload);
    }

    /** Raid won. */
    public void onRaidWin(ServerPlayer p) {
        if (p == null) return;
        if (!core.manifest().emitsEvent("raid.win")) return;
        emit(p.getUUID(), "raid.win", FabricWhere.of(p), null, Map.of());
    }

    /** A player started sleeping. */
    private void onStartSleeping(LivingEntity entity, BlockPos pos) {
        // Non-player sleepers are ignored.
        if (!(entity instanceof ServerPlayer p)) return;
        if (!core.manifest().emitsEvent("player.sleep")) return;
        emit(p.getUUID(), "player.sleep", FabricWhere.of(entity), null, Map.of());
    }

    /**
     * Candidate dwell across ticks, same model as {@link #pollBiomes}.
     */
    public void pollStructures(List<ServerPlayer> players) {
        // Unlike pollBiomes, standing outside every structure clears all three maps, so leaving
        // and re-entering the same structure emits structure.enter again after a new dwell.
        if (!core.manifest().emitsEvent("structure.enter")) return;
        long now = System.currentTimeMillis();
        for (ServerPlayer p : players) {
            UUID uuid = p.getUUID();
            String structure = structureAt(p);
            if (structure == null) {
                // Outside any structure: reset the dwell and the emitted latch, so re-entry re-emits.
                structureCandidate.remove(uuid);
                structureCandidateSince.remove(uuid);
                lastStructure.remove(uuid);
                continue;
            }
            if (!structure.equals(structureCandidate.get(uuid))) {
                // A different structure restarts the dwell.
                structureCandidate.put(uuid, structure);
                structureCandidateSince.put(uuid, now);
                continue;
            }
            Long since = structureCandidateSince.get(uuid);
            // Shares BIOME_DWELL_MS: a candidate first seen at t=10000 emits on the first poll at
            // or after t=13000.
            if (since != null && now - since >= BIOME_DWELL_MS
                    && !structure.equals(lastStructure.get(uuid))) {
                lastStructure.put(uuid, structure);
                emit(uuid, "structure.enter", FabricWhere.of(p), null, Map.of("structure", structure));
            }
        }
    }

    /**
     * Uses the player's current level and block position.
     */
    private static String structureAt(ServerPlayer p) {
        return structureAt(p.level(), p.blockPosition());
    }

    // Id of the first structure with a piece at pos, or null.
    private static String structureAt(ServerLevel level, BlockPos pos) {
        // Candidates come from getAllStructuresAt; one counts only when it has a piece containing
        // pos and a valid start. The first such structure in iteration order decides the result.
        for (Structure structure : level.structureManager().getAllStructuresAt(pos).keySet()) {
            StructureStart start = level.structureManager().getStructureWithPieceAt(pos, structure);
            if (start != null && start.isValid()) {
                // Looks up the structure's full id in the level's structure registry.
                Identifier id = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getKey(structure);
                return id == null ? null : id.toString();
            }
        }
        return null;
    }

    /**
     * Payload for a block.place/block.mine event: the block, the held tool when there is one, and
     * the structure at the block when there is one.
     */
    private static Map<String, Object> blockPayload(String blockType, ServerPlayer p, String structure) {
        // block_type is always present; tool and structure appear only when non-null. The tool is
        // whatever is in the main hand at the time of the call.
        Map<String, Object> out = new HashMap<>(4);
        out.put("block_type", blockType);
        String tool = toolId(p);
        if (tool != null) out.put("tool", tool);
        if (structure != null) out.put("structure", structure);
        return out;
    }

    /**
     * A null location gives a null biome to the predicate instead of failing.
     */
    private static String biomeOf(Event.Where where) {
        return where == null ? null : where.biome();
    }

    private static String toolId(ServerPlayer p) {
        // Null for an empty main hand.
        ItemStack hand = p.getMainHandItem();
        if (hand == null || hand.isEmpty()) return null;
        Identifier id = BuiltInRegistries.ITEM.getKey(hand.getItem());
        return id == null ? null : id.toString();
    }

    // ---- gates -------------------------------------------------------------

    /** Species gate; with a non-null eventType, that event must also be emitted. */
    private boolean gatedSpecies(String eventType, Entity e) {
        // Compares only the path of the entity type id, so minecraft:cow is checked as cow.
        Manifest m = core.manifest();
        if (eventType != null && !m.emitsEvent(eventType)) return false;
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
        return id != null && m.gatesSpecies(id.getPath());
    }

    /**
     * Emits entity.interact only when the action itself is gated by the manifest.
     */
    private void emitInteract(ServerPlayer p, String action, Entity target) {
        Manifest m = core.manifest();
        // Both the event type and the specific action must be gated; onMount relies on this
        // instead of checking for itself.
        if (m.emitsEvent("entity.interact") && m.gatesAction(action)) {
            // Describe the clicked entity.
            emit(p.getUUID(), "entity.interact", FabricWhere.of(target), inspector.describe(target),
                    Map.of("action", action));
        }
    }

    // ---- emit helpers ------------------------------------------------------

    private void emit(UUID playerUuid, String type, Event.Where where,
                      Event.Subject subject, Map<String, Object> payload) {
        // Final gate for every event, so callers that skip their own manifest check are still
        // filtered.
        if (!core.manifest().emitsEvent(type)) return;
        // A refused rate-limit slot drops the event before a sequence number is taken, so sequence
        // numbers within a session have no gaps.
        if (!rateLimiter.tryAcquire(playerUuid, type)) return;
        // Creates a session and counter lazily for a player seen without a join; onJoin replaces
        // both on the next login.
        UUID session = sessionByPlayer.computeIfAbsent(playerUuid, k -> UUID.randomUUID());
        AtomicLong seq = seqByPlayer.computeIfAbsent(playerUuid, k -> new AtomicLong());
        // getAndIncrement hands out 0 for a session's first event, then 1, 2 and so on, atomically
        // per player.
        String eventId = Event.makeId(session, seq.getAndIncrement());
        // The player id goes in its string form, and the timestamp is wall-clock milliseconds at
        // emit time.
        core.submit(new Event(eventId, playerUuid.toString(), type,
                System.currentTimeMillis(), where, subject, payload));
    }

    /**
     * Resets the dwell candidates, emitted latches and sensor latches; session, sequence, join
     * time and damage records are left alone.
     */
    private void clearSamplerState(UUID uuid) {
        biomeCandidate.remove(uuid);
        biomeCandidateSince.remove(uuid);
        lastBiome.remove(uuid);
        structureCandidate.remove(uuid);
        structureCandidateSince.remove(uuid);
        lastStructure.remove(uuid);
        sensorSatisfied.remove(uuid);
    }
}
