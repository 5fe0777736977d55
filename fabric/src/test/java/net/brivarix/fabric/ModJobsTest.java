/*
 * Runs the mod's jobs against one dedicated server and one backend server, both started once for
 * the whole class. Each test drives the game with server.console and server.tick under player
 * names no other test uses. It then polls what the backend recorded (events, stats, heartbeats,
 * verify codes, unlocks and acks) or the lines a player was shown, until the expected result
 * appears or the 10 s wait fails. The helpers at the end reduce the recorded JSON to compact
 * strings, sums and lists, so assertions can compare whole lists directly.
 */
package net.brivarix.fabric;

import static net.brivarix.fabric.ModHarness.TOKEN;
import static net.brivarix.fabric.ModHarness.await;
import static net.brivarix.fabric.ModHarness.events;
import static net.brivarix.fabric.ModHarness.seen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.brivarix.common.BuildInfo;
import net.brivarix.common.datapack.DatapackWriter;
import net.brivarix.fabric.listeners.FabricQuestBridge;
import net.brivarix.stubs.backend.BackendServer;
import net.minecraft.ChatFormatting;
import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The mod's jobs (PLAN section 5, jobs 3 to 14) on one stand-in server against one backend
 * stand-in. Each test plays its own players, so the tests do not see each other's effects.
 */
class ModJobsTest {

    /**
     * Static because the server and backend are shared by every test; the world and the config
     * file live under this directory.
     */
    @TempDir static Path dir;
    static BackendServer backend;
    static DedicatedServer server;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 picks a free port. The verify test below expects the code 123456 to link and
        // 654321 to report an existing link.
        backend = BackendServer.start(0, TOKEN, "123456", "654321");
        server = ModHarness.start(dir, ModHarness.url(backend), TOKEN);
        // Quest events emit only once the manifest is in.
        await("the events manifest", () -> !backend.received("events/manifest").isEmpty());
        // Gives the mod a short pause after the manifest request before the first test runs.
        Thread.sleep(200);
    }

    @AfterAll
    static void stop() {
        server.stop();
        backend.stop();
    }

    /** Job 3: stat counters, scores and the runtime state go out every statsPollSeconds. */
    @Test
    void statsPollerSendsStatScoreAndRuntimeSnapshots() throws Exception {
        // Joins the player, then sets a jump stat, a kills score and a sword in the main hand,
        // which the next stats poll should report.
        server.console("join Sam");
        server.console("stat Sam jump 7");
        server.console("score Sam kills 3");
        server.console("give Sam diamond_sword 1 mainhand");
        String id = uuid("Sam");
        // Waits for both the score and a runtime snapshot, since they may arrive in different
        // stats posts and latest searches all of them.
        await("Sam's stat snapshot", () -> stat(id, "scoreboard:kills") == 3 && latest("runtime_snapshots", id) != null);
        assertEquals(7, stat(id, "minecraft:custom/jump"));
        JsonObject runtime = latest("runtime_snapshots", id);
        assertEquals("minecraft:overworld", runtime.get("dimension").getAsString());
        assertEquals("minecraft:plains", runtime.get("biome").getAsString());
        JsonObject held = runtime.getAsJsonArray("equipment").get(0).getAsJsonObject();
        assertEquals("mainhand", held.get("slot").getAsString());
        assertEquals("minecraft:diamond_sword", held.get("item").getAsString());
        // A later poll sends the new total.
        server.console("stat Sam jump 9");
        await("the next poll", () -> stat(id, "minecraft:custom/jump") == 9);
    }

    /** Job 4: a completed blw:/minecraft: advancement is forwarded once per session. */
    @Test
    void completedAdvancementForwardedOncePerSession() throws Exception {
        server.console("join Ada");
        String id = uuid("Ada");
        server.console("advance Ada blw:first_steps");
        // Ticks give the mod time to see the completed advancement before the flush sends the
        // batched stats events.
        server.tick(80);
        server.console("blw flush");
        await("the advancement event", () -> counted(id, "blw:first_steps") >= 1);
        // Exactly one after the wait, so the completion was counted once within this session.
        assertEquals(1, counted(id, "blw:first_steps"));
        server.console("leave Ada");
        server.console("join Ada");
        // The stand-in keeps no progress across joins, so the new session completes it again.
        server.console("advance Ada blw:first_steps");
        server.tick(40);
        server.console("blw flush");
        await("the advancement event of the new session", () -> counted(id, "blw:first_steps") >= 2);
        // A total of 2 means the rejoin started a new session in which the same advancement
        // counted again.
        assertEquals(2, counted(id, "blw:first_steps"));
    }

    /** Job 5: the heartbeat carries players, TPS, MSPT, memory, versions, pings and the datapack version. */
    @Test
    void heartbeatCarriesServerHealthAndDatapackVersion() throws Exception {
        server.console("join Hal");
        String id = uuid("Hal");
        await("a heartbeat with Hal", () -> heartbeatWith(id) != null);
        JsonObject hb = heartbeatWith(id);
        // The heartbeat's datapack_version must equal the stamp written into the world's blw
        // datapack, and the next check requires the api- prefix.
        assertEquals(DatapackWriter.readStamp(dir.resolve("world/datapacks/blw")), hb.get("datapack_version").getAsString());
        assertTrue(hb.get("datapack_version").getAsString().startsWith("api-"));
        assertEquals(SharedConstants.getCurrentVersion().name(), hb.get("mc_version").getAsString());
        assertEquals(BuildInfo.version(), hb.get("plugin_version").getAsString());
        assertEquals(20, hb.get("players_max").getAsInt());
        assertTrue(hb.get("players_online").getAsInt() >= 1);
        double tps = hb.get("tps_1m").getAsDouble();
        // TPS must lie above 0 and at most 20.
        assertTrue(tps > 0 && tps <= 20, "tps " + tps);
        assertTrue(hb.get("mspt").getAsDouble() > 0);
        assertTrue(hb.get("mem_used_mb").getAsInt() > 0 && hb.get("mem_max_mb").getAsInt() > 0);
        for (JsonElement p : hb.getAsJsonArray("players")) {
            if (p.getAsJsonObject().get("uuid").getAsString().equals(id)) {
                assertEquals("Hal", p.getAsJsonObject().get("name").getAsString());
                assertEquals(0, p.getAsJsonObject().get("ping_ms").getAsInt());
            }
        }
    }

    /** Job 6: /blw help for everyone; status and flush for game masters only. */
    @Test
    void blwHelpForAllStatusAndFlushForGameMasters() {
        server.console("join Gus");
        server.console("as Gus blw");
        server.console("as Gus blw status");
        server.console("op Gus");
        server.console("as Gus blw status");
        server.console("as Gus blw flush");
        // The first four lines, in order: help for a non-operator, the refusal of status, and then
        // status after op.
        List<String> seen = seen(server, "Gus");
        assertEquals(List.of("questhub.example — /blw quests [weekly] · /blw verify <code>",
                "Unknown or incomplete command: blw status", "questhub.example status", "  Running: yes"),
                seen.subList(0, 4));
        // The pending count varies between runs, so only the prefix is compared.
        assertTrue(seen.get(4).startsWith("  Pending batched keys: "), seen.get(4));
        assertEquals("Flush scheduled.", seen.get(5));
    }

    /** Job 7: /blw verify answers linked, already linked and invalid; bad codes and the console are refused. */
    @Test
    void verifyAnswersEachBackendOutcome() throws Exception {
        server.console("join Vic");
        server.console("join Wes");
        // The dash is dropped before sending, as the list of received codes at the end of the test
        // confirms.
        server.console("as Vic blw verify 123-456");
        awaitSeen("Vic", "✓ Linked to questhub.example! Your profile is live at questhub.example");
        server.console("as Vic blw verify 654321");
        awaitSeen("Vic", "✗ This Minecraft account is already linked to a different questhub.example user.");
        // The backend rejects 999999, which gives the invalid-or-expired reply.
        server.console("as Wes blw verify 999999");
        awaitSeen("Wes", "✗ That code is invalid or expired. Grab a fresh one at questhub.example/dashboard.");
        // A seven-digit code is refused before any request is made, so it never appears in the
        // backend's verify list.
        server.console("as Wes blw verify 1234567");
        // Run from the console, the command has no player and is refused with the player-only
        // message.
        server.console("blw verify 123456");
        assertEquals("The code should be 6 digits. Check questhub.example/dashboard.", seen(server, "Wes").get(2));
        assertTrue(server.output().contains("This command must be run by a player."));
        // The pasted dash is dropped; refused codes never reach the backend.
        assertEquals(List.of("123456", "654321", "999999"),
                backend.received("verify").stream().map(v -> v.get("code").getAsString()).toList());
    }

    /** Job 8: /blw quests renders the daily board from the backend's progress, /blw quests weekly the weekly one. */
    @Test
    void questsBoardRendersDailyAndWeekly() throws Exception {
        server.console("join Quinn");
        String id = uuid("Quinn");
        server.console("sleep Quinn");
        server.console("break Quinn diamond_ore");
        server.console("break Quinn diamond_ore");
        // Both diamond ore breaks must reach the backend before the board is requested, so the
        // daily board shows 2 / 3.
        await("Quinn's quest events", () -> events(backend, "block.mine").stream().filter(e -> of(e, id)).count() == 2);
        server.console("as Quinn blw quests");
        awaitSeen("Quinn", "➜ Manage your quests at questhub.example");
        server.console("as Quinn blw quests weekly");
        // The manage-quests line closes each board, so a count of two means the weekly board has
        // arrived too.
        await("the weekly board", () -> Collections.frequency(seen(server, "Quinn"), "➜ Manage your quests at questhub.example") == 2);
        List<String> seen = seen(server, "Quinn");
        // Each bar has ten cells. Two of three gives 6.67 cells, shown as 7 filled; 0 of 5 and 0
        // of 32 fill none; a complete quest fills all ten.
        assertTrue(seen.containsAll(List.of("✦ Daily Quests  1/3 done",
                " ▸ Diamond Digger", "     Mine 3 diamond ore", "     ▰▰▰▰▰▰▰▱▱▱  2 / 3",
                " ✔ Sweet Dreams", "     ▰▰▰▰▰▰▰▰▰▰  Complete",
                " ▸ Zombie Patrol", "     ▱▱▱▱▱▱▱▱▱▱  0 / 5",
                "✦ Weekly Quests  0/2 done", " ▸ Timber Builder", "     ▱▱▱▱▱▱▱▱▱▱  0 / 32")), seen.toString());
        // The weekly hint appears once, while the link reminder appears twice, once per board.
        assertEquals(1, Collections.frequency(seen, "Weekly quests live at /blw quests weekly."));
        assertEquals(2, Collections.frequency(seen, "Link your account to keep your rewards: /blw verify <code>"));
    }

    /** Job 9: hidden advancements detected in game (and the full-inventory sweep) are sent as unlocks, each once. */
    @Test
    void hiddenAdvancementsDetectedAndSentAsUnlocks() throws Exception {
        server.console("join Ned");
        String id = uuid("Ned");
        // Two greetings in different letter case, but hello-brivarix must appear only once in the
        // unlock list.
        server.console("chat Ned well HELLO Brivarix!");
        server.console("chat Ned Hello Brivarix again");
        server.console("damage Ned out_of_world 4");
        // Sets the time to 21500 before the deepslate diamond ore break and back to 1000 after it;
        // this is the break expected to give three-am-diamond.
        server.console("time 21500");
        server.console("break Ned deepslate_diamond_ore");
        server.console("time 1000");
        // 36 different items fill the main inventory.
        for (String colour : List.of("white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
                "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black")) {
            server.console("give Ned " + colour + "_wool");
            server.console("give Ned " + colour + "_dye");
        }
        // 16 colours each give wool and dye, 32 items in all, and these four items bring the total
        // to 36.
        for (String item : List.of("stone", "dirt", "sand", "gravel")) server.console("give Ned " + item);
        server.tick(100);
        // Waits for at least four unlocks, then asserts the exact list, so a duplicate unlock
        // would still fail.
        await("Ned's unlocks", () -> unlocks(id).size() >= 4);
        List<String> slugs = unlocks(id);
        // Sorted because the unlocks may arrive in any order.
        Collections.sort(slugs);
        assertEquals(List.of("full-inventory-genius", "hello-brivarix", "three-am-diamond", "void-kissed"), slugs);
    }

    /** Job 10: unlocks show as a toast and a chat line in the rarity's colour; a fully hidden one is masked for others. */
    @Test
    void unlocksShownAsToastsAndChatLinesThenAcked() throws Exception {
        server.console("join Tia");
        server.console("join Uma");
        String id = uuid("Tia");
        server.console("chat Tia hello brivarix");
        // Giving a name tag named jeb_ and using it on a sheep earns the second, fully hidden
        // unlock.
        server.console("give Tia name_tag 1 name=jeb_");
        server.console("use-entity Tia sheep");
        // The other player sees the masked [???] title, while the earner sees the real name.
        awaitSeen("Uma", "✨ Tia uncovered a hidden achievement [???]");
        awaitSeen("Tia", "✨ Tia uncovered a hidden achievement [Jeb the Rainbow]");
        List<String> tia = seen(server, "Tia");
        assertTrue(tia.containsAll(List.of("toast (task): Hello, Brivarix - Say hello brivarix in chat",
                "advancement removed: blw:advancement_toast/hello-brivarix",
                "toast (task): Jeb the Rainbow - Name a sheep jeb_")), tia.toString());
        // The other player gets no toast and never sees the name Jeb.
        assertTrue(seen(server, "Uma").stream().noneMatch(l -> l.contains("Jeb") || l.startsWith("toast")));
        // The common unlock is broadcast to all players by its real title.
        assertNotNull(server.awaitLine("[to all] Tia has earned the achievement [Hello, Brivarix]", 1000));
        // The title of a common unlock is green; a masked one is light purple.
        assertEquals(ChatFormatting.GREEN, titleColour("Uma", "[Hello, Brivarix]"));
        assertEquals(ChatFormatting.LIGHT_PURPLE, titleColour("Uma", "[???]"));
        // Two shown acks for the earner, one for each unlock shown.
        await("the shown acks", () -> backend.received("advancements/shown").stream()
                .flatMap(a -> a.getAsJsonArray("shown").asList().stream())
                .filter(s -> s.getAsJsonObject().get("player_uuid").getAsString().equals(id)).count() == 2);
    }

    /** Job 11: a quest completion shows as a toast and is acked seen. */
    @Test
    void questCompletionShownAsToastThenAcked() throws Exception {
        server.console("join Zed");
        String id = uuid("Zed");
        server.console("sleep Zed");
        awaitSeen("Zed", "toast (goal): Daily Quest: Sweet Dreams - Sleep in a bed  (+10 XP)");
        // The UTC date with its dashes turned into underscores, yyyy-mm-dd becoming yyyy_mm_dd,
        // forms the period part of the toast advancement id.
        String period = LocalDate.now(ZoneOffset.UTC).toString().replace('-', '_');
        // The quest toast advancement is removed after it is shown.
        awaitSeen("Zed", "advancement removed: blw:quest_toast/sweet-dreams/" + period);
        await("the seen ack", () -> backend.received("quests/seen").stream()
                .flatMap(a -> a.getAsJsonArray("items").asList().stream())
                .anyMatch(s -> s.getAsJsonObject().get("player_uuid").getAsString().equals(id)));
    }

    /** Job 12: whitelist actions typed on the backend are applied on the server and acked. */
    @Test
    void whitelistActionsAppliedAndAcked() throws Exception {
        String wil = "0b2ab1f3-5a3e-4b8e-9a3c-7d1c2f0e9a11";
        // Actions typed on the backend console reach the server; each result line is awaited for
        // up to 10 s.
        backend.console("whitelist add " + wil + " Wil");
        assertNotNull(server.awaitLine("Added Wil to the whitelist", 10_000));
        backend.console("whitelist remove " + wil + " Wil");
        assertNotNull(server.awaitLine("Removed Wil from the whitelist", 10_000));
        // The acks may be split over several posts, so every id is gathered first and then checked
        // for both wl-1 and wl-2.
        await("both acks", () -> backend.received("whitelist/ack").stream()
                .flatMap(a -> a.getAsJsonArray("ids").asList().stream()).map(JsonElement::getAsString)
                .toList().containsAll(List.of("wl-1", "wl-2")));
    }

    /** Job 13: block, kill and shear events pass the manifest's gates; kills are credited directly or by fire. */
    @Test
    void questEventsGatedByManifestWithKillCredit() throws Exception {
        server.console("join Kim");
        server.console("move Kim 1000 64 0");
        String id = uuid("Kim");
        server.console("break Kim stone");
        server.console("break Kim diamond_ore");
        // Four kills are made, but only three entries are expected: the plain witch kill is not
        // among them, while the arrow and fire kills are.
        server.console("kill Kim witch");
        server.console("kill Kim zombie");
        server.console("kill Kim witch arrow");
        server.console("kill Kim zombie on_fire");
        // Shears count only on a sheep that is ready for shearing.
        server.console("give Kim shears");
        // Two shear attempts on the sheep and one on a zombie yield exactly one shear interaction
        // in the expected list.
        server.console("use-entity Kim sheep");
        server.console("use-entity Kim sheep");
        server.console("use-entity Kim zombie");
        server.tick(400);
        await("Kim's kills", () -> byPlayer("entity.kill", id).size() == 3);
        // Entries are rendered as species, then the payload sorted by key, as byPlayer builds
        // them.
        assertEquals(List.of("zombie", "witch {damage_type=projectile, weapon=bow}",
                "zombie {damage_type=fire}"), byPlayer("entity.kill", id));
        // The stone break emits nothing; only the diamond ore break passes the manifest's block
        // gate.
        assertEquals(List.of("{block_type=minecraft:diamond_ore}"), byPlayer("block.mine", id));
        assertEquals(List.of("sheep {action=shear}"), byPlayer("entity.interact", id));
    }

    /** Job 13: biome and structure entries after a dwell, sensor edges once per rise. */
    @Test
    void biomeStructureAndSensorEdges() throws Exception {
        server.console("join Bea");
        String id = uuid("Bea");
        server.console("give Bea diamond 5");
        // Standing at y 250 for 40 ticks gives the single position.reach for the sky band before
        // the player returns to y 64.
        server.console("move Bea 3000 250 0");
        server.tick(40);
        server.console("move Bea 3000 64 0");
        server.console("biome Bea desert");
        server.console("structure Bea village");
        server.tick(40);
        // Both the structure entry and the desert biome entry appear only after the dwell ticks.
        await("the dwell", () -> byPlayer("structure.enter", id).size() == 1 && byPlayer("biome.enter", id).contains("{biome=minecraft:desert}"));
        server.tick(40);
        // The sleep event serves as a marker: the test waits for it, so that entries sent before
        // it have arrived and duplicates would show in the counts.
        server.console("sleep Bea");
        await("the marker", () -> byPlayer("player.sleep", id).size() == 1);
        assertEquals(List.of("{structure=minecraft:village}"), byPlayer("structure.enter", id));
        assertEquals(1, Collections.frequency(byPlayer("biome.enter", id), "{biome=minecraft:desert}"));
        // Holding five diamonds meets the min_count of 5 and is reported once.
        assertEquals(List.of("{item=minecraft:diamond, min_count=5}"), byPlayer("inventory.hold", id));
        assertEquals(List.of("{band=sky}"), byPlayer("position.reach", id));
    }

    /** Job 14: the fifteen hooks the mixins call emit their events, gated like the rest. */
    @Test
    void bridgeHooksEmitTheirEvents() throws Exception {
        server.console("join Hugo");
        server.console("move Hugo 2000 64 0");
        ServerPlayer p = server.getPlayerList().getPlayerByName("Hugo");
        ServerLevel level = p.level();
        String id = uuid("Hugo");
        FabricQuestBridge bridge = FabricQuestBridge.instance();
        // The entities are only created for the hook calls; the bridge hooks are called directly,
        // as the mixins would call them.
        Entity golem = BuiltInRegistries.ENTITY_TYPE.getOrRegister(Identifier.parse("iron_golem")).create(level);
        golem.setPos(p.getX() + 2, p.getY(), p.getZ());
        BlockPos at = p.blockPosition().relative(Direction.EAST);
        // Planks are set east of the player, so the first onBlockPlace finds a block there, while
        // the position above it yields no event.
        level.setBlock(at, BuiltInRegistries.BLOCK.getOrRegister(Identifier.parse("oak_planks")).defaultBlockState());
        bridge.onAdvancement(p, Identifier.parse("minecraft:story/mine_stone"));
        // Only the story advancement is expected as an event, not the recipe one.
        bridge.onAdvancement(p, Identifier.parse("minecraft:recipes/misc/stick"));
        bridge.onGolemBuilt(level, golem);
        bridge.onBreed(p, EntityType.COW.create(level));
        // Only the cow breeding is expected; the witch yields no entity.breed entry.
        bridge.onBreed(p, EntityType.WITCH.create(level));
        bridge.onEffectGained(p, Identifier.parse("minecraft:speed"));
        bridge.onTotem(p);
        bridge.onTame(EntityType.CAT.create(level), p);
        bridge.onMount(p, EntityType.DONKEY.create(level));
        bridge.onSmith(p, stack("netherite_sword"));
        bridge.onBlockPlace(p, level, at);
        bridge.onBlockPlace(p, level, at.relative(Direction.UP));
        bridge.onConsume(p, stack("bread"));
        bridge.onFish(p, stack("cod"));
        // The EMPTY stack produces no item.fish entry, and likewise the EMPTY element of the brew
        // list produces no item.brew entry.
        bridge.onFish(p, ItemStack.EMPTY);
        bridge.onEnchant(p, stack("diamond_sword"));
        bridge.onBrew(level, p.blockPosition(), List.of(ItemStack.EMPTY, stack("potion")));
        bridge.onTrade(p, stack("emerald"), null);
        bridge.onRaidWin(p);
        // The sleep event is used as the marker that the earlier hook events have been sent.
        server.console("sleep Hugo");
        await("the marker", () -> byPlayer("player.sleep", id).size() == 1);
        Map<String, List<String>> got = new TreeMap<>();
        // Gathers each hook's event type into a TreeMap, so the comparison with the expected map
        // does not depend on order.
        for (String type : List.of("advancement.earned", "entity.build", "entity.breed", "effect.gained", "item.totem",
                "entity.tame", "entity.interact", "item.smith", "block.place", "item.consume", "item.fish",
                "item.enchant", "item.brew", "villager.trade", "raid.win")) {
            got.put(type, byPlayer(type, id));
        }
        assertEquals(new TreeMap<>(Map.ofEntries(
                Map.entry("advancement.earned", List.of("{advancement_id=minecraft:story/mine_stone}")),
                Map.entry("entity.build", List.of("iron_golem")),
                Map.entry("entity.breed", List.of("cow")),
                Map.entry("effect.gained", List.of("{effect=minecraft:speed}")),
                Map.entry("item.totem", List.of("{}")),
                Map.entry("entity.tame", List.of("cat")),
                Map.entry("entity.interact", List.of("donkey {action=mount}")),
                Map.entry("item.smith", List.of("{result=minecraft:netherite_sword}")),
                Map.entry("block.place", List.of("{block_type=minecraft:oak_planks}")),
                Map.entry("item.consume", List.of("{item=minecraft:bread}")),
                Map.entry("item.fish", List.of("{item=minecraft:cod}")),
                Map.entry("item.enchant", List.of("{item=minecraft:diamond_sword}")),
                Map.entry("item.brew", List.of("{potion=minecraft:potion}")),
                Map.entry("villager.trade", List.of("{item=minecraft:emerald}")),
                Map.entry("raid.win", List.of("{}")))), got);
    }

    // ---- helpers -----------------------------------------------------------

    private static String uuid(String name) {
        return server.getPlayerList().getPlayerByName(name).getUUID().toString();
    }

    private static ItemStack stack(String item) {
        return new ItemStack(BuiltInRegistries.ITEM.getOrRegister(Identifier.parse(item)), 1);
    }

    private static boolean of(JsonObject o, String uuid) {
        return o.get("player_uuid").getAsString().equals(uuid);
    }

    /** The player's newest entry under {@code key} in the stats posts, or null. */
    private static JsonObject latest(String key, String uuid) {
        JsonObject found = null;
        for (JsonObject post : backend.received("stats")) {
            // Later posts overwrite found, so the last matching entry across all stats posts wins.
            for (JsonElement e : post.getAsJsonArray(key)) if (of(e.getAsJsonObject(), uuid)) found = e.getAsJsonObject();
        }
        return found;
    }

    private static long stat(String uuid, String key) {
        JsonObject s = latest("stat_snapshots", uuid);
        JsonElement v = s == null ? null : s.getAsJsonObject("stats").get(key);
        // -1 means no snapshot or no such key yet, which the waits treat as not matched.
        return v == null ? -1 : v.getAsLong();
    }

    /** The sum of the player's stats events of that type. */
    private static long counted(String uuid, String type) {
        // Sums value over every stats post, so a completion counted again in a later session
        // raises the total.
        return backend.received("stats").stream().flatMap(p -> p.getAsJsonArray("events").asList().stream())
                .map(JsonElement::getAsJsonObject).filter(e -> of(e, uuid) && e.get("event_type").getAsString().equals(type))
                .mapToLong(e -> e.get("value").getAsLong()).sum();
    }

    private static JsonObject heartbeatWith(String uuid) {
        List<JsonObject> beats = backend.received("heartbeat");
        // Reversed, so findFirst returns the newest heartbeat that lists the player.
        Collections.reverse(beats);
        return beats.stream().filter(h -> h.getAsJsonArray("players").asList().stream()
                .anyMatch(p -> p.getAsJsonObject().get("uuid").getAsString().equals(uuid))).findFirst().orElse(null);
    }

    private static List<String> unlocks(String uuid) {
        List<String> slugs = new ArrayList<>();
        for (JsonObject post : backend.received("advancements/unlock")) {
            for (JsonElement u : post.getAsJsonArray("unlocks")) {
                if (of(u.getAsJsonObject(), uuid)) slugs.add(u.getAsJsonObject().get("slug").getAsString());
            }
        }
        return slugs;
    }

    /** The player's quest events of a type, each as its subject's species and its payload sorted by key. */
    private static List<String> byPlayer(String type, String uuid) {
        // Builds the species, a space, then the payload as a key-ordered TreeMap string; trim
        // removes the stray space when a part is missing. For example, a bow kill of a witch gives
        // witch {damage_type=projectile, weapon=bow}, and a totem gives {}.
        return events(backend, type).stream().filter(e -> of(e, uuid)).map(e -> {
            Map<String, String> payload = new TreeMap<>();
            if (e.has("payload")) e.getAsJsonObject("payload").asMap().forEach((k, v) -> payload.put(k, v.getAsString()));
            return ((e.has("subject") ? e.getAsJsonObject("subject").get("species").getAsString() : "")
                    + (e.has("payload") ? " " + payload : "")).trim();
        }).toList();
    }

    private static void awaitSeen(String player, String line) throws InterruptedException {
        await(player + " to see " + line, () -> seen(server, player).contains(line));
    }

    /** The colour of the title in the chat line sent to the player that contains it. */
    private static ChatFormatting titleColour(String player, String title) {
        // Scans the packets sent to the player for a system chat whose sibling text equals the
        // title, and returns that sibling's colour, or null if none matches.
        for (var packet : server.getPlayerList().getPlayerByName(player).connection.sent()) {
            if (packet instanceof ClientboundSystemChatPacket chat) {
                for (Component part : chat.content().getSiblings()) {
                    if (part.getString().equals(title)) return part.getStyle().color();
                }
            }
        }
        return null;
    }
}
