// Stand-in for Minecraft's DedicatedServer: its console runs commands and verbs that act for players.
package net.minecraft.server.dedicated;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.stats.Stats;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.ConversionParams;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.equine.AbstractChestedHorse;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

import static net.minecraft.core.registries.BuiltInRegistries.BIOME;
import static net.minecraft.core.registries.BuiltInRegistries.BLOCK;
import static net.minecraft.core.registries.BuiltInRegistries.CUSTOM_STAT;
import static net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE;
import static net.minecraft.core.registries.BuiltInRegistries.ITEM;
import static net.minecraft.core.registries.BuiltInRegistries.STRUCTURE;

/**
 * Console lines: a command runs as the console, {@code as <player> <command>} as that player, and
 * the verbs the README lists act for players and the world. Ids may leave out "minecraft:". An
 * entity named by type is the first living one within 8 blocks of the player, or a new one there.
 */
public class DedicatedServer extends MinecraftServer {

    /** The verbs whose first argument is an online player. */
    private static final Set<String> VERBS = Set.of("leave", "chat", "give", "break", "use-block", "use-entity", "kill",
            "damage", "sleep", "convert", "move", "biome", "structure", "advance", "stat", "score", "as");

    public DedicatedServer(Path workDir) { super(workDir); }

    @Override protected void handleConsoleInput(String line) {
        String[] a = line.trim().split("\\s+");
        ServerPlayer p = a.length > 1 ? getPlayerList().getPlayerByName(a[1]) : null;
        if (p == null && VERBS.contains(a[0])) throw new IllegalArgumentException("no player " + a[1] + " online");
        switch (a[0]) {
            case "" -> { }
            case "join" -> join(a[1]);
            case "leave" -> getPlayerList().remove(p);
            case "chat" -> {
                String text = rest(line, 2);
                getPlayerList().broadcastSystemMessage(Component.literal("<" + name(p) + "> " + text), false);
                for (var l : ServerMessageEvents.CHAT_MESSAGE.listeners()) {
                    l.onChatMessage(new PlayerChatMessage(text), p, new ChatType.Bound(p.getName()));
                }
            }
            // At the console this replaces Minecraft's /give: it takes one online player, an
            // optional count, a slot and a name= suffix instead of item components.
            case "give" -> give(p, a, line);
            case "break" -> breakBlock(p, BLOCK.getOrRegister(id(a[2])), a.length > 5 ? pos(a, 3) : p.blockPosition().below());
            case "use-block" -> useBlock(p, BLOCK.getOrRegister(id(a[2])), pos(a, 3));
            case "use-entity" -> useEntity(p, entityNear(p, a[2]));
            case "kill" -> kill(p, (LivingEntity) entityNear(p, a[2]), DamageTypes.key(a.length > 3 ? a[3] : "player_attack"));
            case "damage" -> {
                print(name(p) + " takes " + a[3] + " " + a[2] + " damage");
                p.hurt(new DamageSource(DamageTypes.key(a[2]), null, null), Float.parseFloat(a[3]));
            }
            case "sleep" -> {
                print(name(p) + " sleeps at " + at(p.blockPosition()));
                p.startSleeping(p.blockPosition());
            }
            case "convert" -> convert(p, a[2], a[3]);
            case "move" -> move(p, a);
            case "biome" -> {
                p.level().setBiome(p.blockPosition(), BIOME.wrapAsHolder(BIOME.getOrRegister(id(a[2]))));
                print("Set the biome around " + at(p.blockPosition()) + " to " + id(a[2]));
            }
            case "structure" -> {
                p.level().structureManager().addStart(new StructureStart(STRUCTURE.getOrRegister(id(a[2])), p.blockPosition(), 16));
                print("Placed " + id(a[2]) + " around " + at(p.blockPosition()));
            }
            // Unlike Minecraft's /time, which needs set or add and changes every level, this verb
            // takes a bare number and sets the overworld alone.
            case "time" -> {
                overworld().setDayTime(Long.parseLong(a[1]));
                print("Set the time to " + a[1]);
            }
            // Any word but clear starts rain here and no duration is read; Minecraft's /weather
            // takes only clear, rain or thunder, plus an optional duration.
            case "weather" -> {
                for (ServerLevel level : getAllLevels()) level.setWeather(!a[1].equals("clear"), a[1].equals("thunder"));
                print("Set the weather to " + a[1]);
            }
            case "advance" -> {
                AdvancementHolder holder = getAdvancements().get(id(a[2]));
                if (holder == null) throw new IllegalArgumentException("no advancement " + a[2]);
                for (String criterion : holder.value().criteria().keySet()) p.getAdvancements().award(holder, criterion);
                print("Granted " + holder.id() + " to " + name(p));
            }
            case "stat" -> {
                p.getStats().setValue(Stats.CUSTOM.get(CUSTOM_STAT.getOrRegister(id(a[2]))), Integer.parseInt(a[3]));
                print("Set stat " + id(a[2]) + " of " + name(p) + " to " + a[3]);
            }
            case "score" -> {
                getScoreboard().setScore(p, getScoreboard().getOrAddObjective(a[2], ObjectiveCriteria.DUMMY), Integer.parseInt(a[3]));
                print("Set " + a[2] + " of " + name(p) + " to " + a[3]);
            }
            case "op" -> getPlayerList().op(new NameAndId(offlineUuid(a[1]), a[1]));
            // At the console this verb replaces Minecraft's /tick command: it runs n ticks back to
            // back on this thread, with no wait between them.
            case "tick" -> {
                for (int n = Integer.parseInt(a[1]); n > 0; n--) runTick();
            }
            case "stop" -> halt();
            case "as" -> runCommand(new CommandSourceStack(this, p, p.permissions()), rest(line, 2));
            default -> runCommand(createCommandSourceStack(), line.trim());
        }
    }

    private void join(String name) {
        if (getPlayerList().getPlayerByName(name) != null) throw new IllegalArgumentException(name + " is online");
        ServerPlayer p = new ServerPlayer(this, overworld(), offlineUuid(name), name);
        p.setPos(SPAWN.getX() + 0.5, SPAWN.getY(), SPAWN.getZ() + 0.5);
        getPlayerList().placeNewPlayer(p);
    }

    /** {@code give <player> <item> [count] [slot] [name=<custom name>]}; slot 0-40 or an equipment slot name. */
    private void give(ServerPlayer p, String[] a, String line) {
        int i = 3;
        int count = i < a.length && a[i].matches("\\d+") ? Integer.parseInt(a[i++]) : 1;
        String slot = i < a.length && !a[i].startsWith("name=") ? a[i] : null;
        ItemStack stack = new ItemStack(ITEM.getOrRegister(id(a[2])), count);
        if (line.contains("name=")) stack.set(DataComponents.CUSTOM_NAME, Component.literal(line.substring(line.indexOf("name=") + 5)));
        Inventory inv = p.getInventory();
        if (slot == null) {
            if (!inv.add(stack)) throw new IllegalStateException("the inventory is full");
        } else if (slot.matches("\\d+")) {
            inv.setItem(Integer.parseInt(slot), stack);
        } else {
            EquipmentSlot s = EquipmentSlot.valueOf(slot.toUpperCase());
            inv.setItem(s == EquipmentSlot.MAINHAND ? inv.selected : s.inventorySlot(), stack);
        }
        print("Gave " + count + " " + id(a[2]) + " to " + name(p));
    }

    /**
     * Only AFTER fires here, once the block is set to air without any check of what was there; in
     * Fabric, BEFORE runs first and can cancel the break.
     */
    private void breakBlock(ServerPlayer p, Block block, BlockPos pos) {
        p.level().setBlock(pos, Blocks.AIR.defaultBlockState());
        p.awardStat(Stats.BLOCK_MINED.get(block), 1);
        for (var l : PlayerBlockBreakEvents.AFTER.listeners()) l.afterBlockBreak(p.level(), p, pos, block.defaultBlockState(), null);
        print(name(p) + " broke " + BLOCK.getKey(block) + " at " + at(pos));
    }

    /** The block is at the position and the player clicks its top face; a held block item is placed on it. */
    private void useBlock(ServerPlayer p, Block block, BlockPos pos) {
        p.level().setBlock(pos, block.defaultBlockState());
        BlockHitResult hit = new BlockHitResult(pos, Direction.UP);
        InteractionResult result = InteractionResult.PASS;
        for (var l : UseBlockCallback.EVENT.listeners()) {
            if ((result = l.interact(p, p.level(), InteractionHand.MAIN_HAND, hit)) != InteractionResult.PASS) break;
        }
        print(name(p) + " used " + BLOCK.getKey(block) + " at " + at(pos));
        if (result == InteractionResult.PASS && p.getMainHandItem().getItem() instanceof BlockItem item) {
            item.place(new BlockPlaceContext(p, InteractionHand.MAIN_HAND, hit));
            p.awardStat(Stats.ITEM_USED.get(item), 1);
            print(name(p) + " placed " + ITEM.getKey(item) + " at " + at(pos.relative(Direction.UP)));
        }
    }

    /** With the held item: a name tag names the entity, shears shear a sheep, a chest goes on a chested horse; an empty hand mounts a horse. */
    private void useEntity(ServerPlayer p, Entity e) {
        ItemStack held = p.getMainHandItem();
        InteractionResult result = InteractionResult.PASS;
        for (var l : UseEntityCallback.EVENT.listeners()) {
            result = l.interact(p, p.level(), InteractionHand.MAIN_HAND, e, new EntityHitResult(e));
            if (result != InteractionResult.PASS) break;
        }
        print(name(p) + " used " + ITEM.getKey(held.getItem()) + " on " + ENTITY_TYPE.getKey(e.getType()));
        if (result != InteractionResult.PASS) return;
        if (held.getItem() == Items.NAME_TAG && held.has(DataComponents.CUSTOM_NAME)) {
            e.setCustomName(held.get(DataComponents.CUSTOM_NAME));
            held.shrink(1);
        } else if (held.getItem() == Items.SHEARS && e instanceof Sheep sheep) {
            sheep.setSheared(true);
        } else if (held.getItem() == Items.CHEST && e instanceof AbstractChestedHorse horse && !horse.hasChest()) {
            horse.setChest(true);
            held.shrink(1);
        } else if (held.isEmpty() && e instanceof AbstractHorse horse) {
            p.startRiding(horse);
        }
    }

    /**
     * An attack type (player_attack, player_explosion, arrow, trident) kills at once with the player
     * as attacker. Another type: the player hits once, then the entity dies of that type with no
     * attacker; a fire type sets it burning, so it dies over the next ticks.
     */
    private void kill(ServerPlayer p, LivingEntity target, ResourceKey<DamageType> type) {
        Entity direct = switch (type.identifier().getPath()) {
            case "player_attack", "player_explosion" -> p;
            case "arrow" -> EntityType.ARROW.create(p.level());
            case "trident" -> EntityType.TRIDENT.create(p.level());
            default -> null;
        };
        if (direct != null) {
            target.hurt(new DamageSource(type, direct, p), target.getHealth());
            return;
        }
        target.hurt(new DamageSource(DamageTypes.PLAYER_ATTACK, p, p), 1f);
        DamageSource cause = new DamageSource(type, null, null);
        if (!cause.is(DamageTypeTags.IS_FIRE)) {
            target.hurt(cause, target.getHealth());
        } else {
            target.setRemainingFireTicks(Integer.MAX_VALUE);
            print(target.getName().getString() + " is burning");
        }
    }

    private void convert(ServerPlayer p, String from, String into) {
        Mob previous = (Mob) entityNear(p, from);
        Mob converted = (Mob) ENTITY_TYPE.getOrRegister(id(into)).create(p.level());
        // Only the position carries over to the new mob here; in Minecraft the conversion also
        // copies the custom name, equipment and other mob data.
        converted.setPos(previous.getX(), previous.getY(), previous.getZ());
        previous.discard();
        p.level().addFreshEntity(converted);
        for (var l : ServerLivingEntityEvents.MOB_CONVERSION.listeners()) l.onConversion(previous, converted, new ConversionParams(true));
        print(from + " converted into " + into);
    }

    /** {@code move <player> <x y z> [dimension]}; a move within the level counts as walked distance. */
    private void move(ServerPlayer p, String[] a) {
        double x = Double.parseDouble(a[2]), y = Double.parseDouble(a[3]), z = Double.parseDouble(a[4]);
        ServerLevel to = a.length > 5 ? getLevel(ResourceKey.create(Registries.DIMENSION, id(a[5]))) : p.level();
        if (to == null) throw new IllegalArgumentException("no dimension " + a[5]);
        // Here a move within a level awards WALK_ONE_CM for the straight horizontal distance, so a
        // move 3 and 4 blocks away gives 500; Minecraft counts walking from movement and not from
        // teleports.
        if (to == p.level()) p.awardStat(Stats.CUSTOM.get(Stats.WALK_ONE_CM), (int) Math.round(Math.hypot(x - p.getX(), z - p.getZ()) * 100));
        p.stopSleeping();
        p.teleportTo(to, x, y, z);
        print(name(p) + " moved to " + x + " " + y + " " + z + " in " + to.dimension().identifier());
    }

    private static Entity entityNear(ServerPlayer p, String type) {
        EntityType<?> t = ENTITY_TYPE.getOrRegister(id(type));
        for (Entity e : p.level().getEntities()) {
            if (e.getType() == t && e.isAlive() && Math.hypot(Math.hypot(e.getX() - p.getX(), e.getY() - p.getY()), e.getZ() - p.getZ()) <= 8) return e;
        }
        Entity e = t.create(p.level());
        e.setPos(p.getX() + 1, p.getY(), p.getZ());
        p.level().addFreshEntity(e);
        return e;
    }

    private static String name(ServerPlayer p) { return p.getName().getString(); }

    private static Identifier id(String id) { return Identifier.parse(id); }

    private static BlockPos pos(String[] a, int i) {
        return new BlockPos(Integer.parseInt(a[i]), Integer.parseInt(a[i + 1]), Integer.parseInt(a[i + 2]));
    }

    private static String at(BlockPos pos) { return pos.getX() + " " + pos.getY() + " " + pos.getZ(); }

    /** The line after its first {@code n} words. */
    private static String rest(String line, int n) { return line.trim().split("\\s+", n + 1)[n]; }

    /** The UUID an offline-mode server gives the name. */
    private static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
