// Stand-in for ServerAdvancementManager (Minecraft); only what Brivarix uses.
package net.minecraft.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementRequirements;
import net.minecraft.advancements.AdvancementRewards;
import net.minecraft.advancements.AdvancementType;
import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.advancements.Criterion;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.advancements.criterion.ImpossibleTrigger;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;

public class ServerAdvancementManager {

    private volatile Map<Identifier, AdvancementHolder> advancements = Map.of();

    public Collection<AdvancementHolder> getAllAdvancements() { return advancements.values(); }

    public AdvancementHolder get(Identifier id) { return advancements.get(id); }

    /**
     * Reads {@code data/<namespace>/advancement/<path>.json} of each pack folder: its criteria, all
     * needed, and its display. The stand-in has no triggers; criteria are granted by command.
     */
    public void load(List<Path> packDirs) throws IOException {
        Map<Identifier, AdvancementHolder> loaded = new LinkedHashMap<>();
        for (Path pack : packDirs) {
            Path data = pack.resolve("data");
            if (!Files.isDirectory(data)) continue;
            try (Stream<Path> files = Files.walk(data)) {
                for (Path f : files.filter(p -> p.toString().endsWith(".json")).sorted().toList()) {
                    Path rel = data.relativize(f);
                    if (rel.getNameCount() < 3 || !rel.getName(1).toString().equals("advancement")) continue;
                    String path = rel.subpath(2, rel.getNameCount()).toString().replace('\\', '/');
                    Identifier id = Identifier.fromNamespaceAndPath(rel.getName(0).toString(), path.replaceAll("\\.json$", ""));
                    loaded.put(id, new AdvancementHolder(id, parse(JsonParser.parseString(Files.readString(f)).getAsJsonObject())));
                }
            }
        }
        advancements = loaded;
    }

    private static Advancement parse(JsonObject json) {
        Map<String, Criterion<?>> criteria = new LinkedHashMap<>();
        for (String name : json.getAsJsonObject("criteria").keySet()) {
            // Every criterion gets the impossible trigger whatever its JSON names, unlike
            // Minecraft, which builds the trigger and conditions that the file gives.
            criteria.put(name, new Criterion<>(CriteriaTriggers.IMPOSSIBLE, new ImpossibleTrigger.TriggerInstance()));
        }
        // The icon is always air, any background is dropped, and show_toast and announce_to_chat
        // are fixed at true, where Minecraft reads each of these from the file.
        Optional<DisplayInfo> display = Optional.ofNullable(json.getAsJsonObject("display")).map(d -> new DisplayInfo(
                new ItemStackTemplate(Items.AIR), text(d.get("title")), text(d.get("description")), Optional.empty(),
                AdvancementType.valueOf(d.has("frame") ? d.get("frame").getAsString().toUpperCase() : "TASK"),
                true, true, d.has("hidden") && d.get("hidden").getAsBoolean()));
        // No parent, rewards or requirements field is read, so every criterion is needed.
        return new Advancement(Optional.empty(), display, AdvancementRewards.EMPTY, criteria,
                AdvancementRequirements.allOf(criteria.keySet()), false);
    }

    /** A plain string, or an object's "text". */
    private static Component text(JsonElement e) {
        if (e == null) return Component.empty();
        return Component.literal(e.isJsonPrimitive() ? e.getAsString() : e.getAsJsonObject().get("text").getAsString());
    }
}
