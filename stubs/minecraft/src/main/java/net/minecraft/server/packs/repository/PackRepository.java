// Stand-in for PackRepository (Minecraft); only what Brivarix uses.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

public class PackRepository {

    private final Path datapacksDir;
    private Set<String> available = new LinkedHashSet<>();
    private final Set<String> selected = new LinkedHashSet<>();

    public PackRepository(Path datapacksDir) { this.datapacksDir = datapacksDir; }

    /** Scans again: "vanilla", and "file/<name>" for each folder with a pack.mcmeta. */
    public void reload() {
        Set<String> found = new LinkedHashSet<>(List.of("vanilla"));
        try (Stream<Path> dirs = Files.isDirectory(datapacksDir) ? Files.list(datapacksDir) : Stream.empty()) {
            // Only folders are found in this stub; Minecraft also lists zip packs in the folder.
            dirs.filter(d -> Files.isRegularFile(d.resolve("pack.mcmeta"))).sorted()
                    .forEach(d -> found.add("file/" + d.getFileName()));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot scan " + datapacksDir, e);
        }
        available = found;
        selected.retainAll(found);
    }

    public Collection<String> getAvailableIds() { return List.copyOf(available); }

    public Collection<String> getSelectedIds() { return List.copyOf(selected); }

    /** Selects the given ids that are available, in their order. */
    public void setSelected(Collection<String> ids) {
        selected.clear();
        for (String id : ids) if (available.contains(id)) selected.add(id);
    }

    /** The folders of the selected "file/" packs. */
    public List<Path> selectedPackDirs() {
        List<Path> dirs = new ArrayList<>();
        for (String id : selected) if (id.startsWith("file/")) dirs.add(datapacksDir.resolve(id.substring(5)));
        return dirs;
    }
}
