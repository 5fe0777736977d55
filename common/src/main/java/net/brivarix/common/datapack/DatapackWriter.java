package net.brivarix.common.datapack;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Writes a fetched {@link DatapackManifest} as an on-disk datapack using plain
 * {@code java.nio}. An unsafe path is reported via {@code warn} and skipped rather
 * than thrown.
 *
 * <ul>
 *   <li><b>Staged swap.</b> {@link #installAtomically} writes the whole manifest to a
 *       fresh sibling dir ({@code blw.tmp}), stamps it, and only then replaces the target.
 *   <li><b>Stamp semantics.</b> {@code .blw-version} holds the manifest version and is
 *       written after all files, so a stamped pack is a completely written one.
 * </ul>
 *
 * <p>All methods are {@code static}; the private constructor prevents instantiation.
 */
public final class DatapackWriter {
    private DatapackWriter() { }

    /** Filename of the version stamp inside an installed pack. */
    public static final String VERSION_STAMP = ".blw-version";
    /** Name of the sibling staging directory. */
    public static final String TEMP_DIRNAME = "blw.tmp";

    /**
     * What to do next, decided purely from the fetch outcome and whether a stamped
     * pack is already on disk.
     */
    public enum Decision {
        /** Already current — write nothing. */
        SKIP_UNCHANGED,
        /** A new manifest arrived — install it. */
        INSTALL_UPDATE,
        /** Unavailable but a pack is on disk — keep it. */
        KEEP_LAST_KNOWN_GOOD,
        /** Unavailable and nothing on disk — install the bundled baseline. */
        INSTALL_BUNDLED
    }

    /**
     * Decides the next action. {@code stampedPackOnDisk} should be
     * {@code readStamp(target) != null}. Pure: no I/O.
     */
    public static Decision decide(DatapackFetch.Status status, boolean stampedPackOnDisk) {
        return switch (status) {
            case UNCHANGED -> Decision.SKIP_UNCHANGED;
            case UPDATED -> Decision.INSTALL_UPDATE;
            // Only an unreachable backend with no stamped pack falls back to the bundled one; an
            // unstamped partial pack counts as absent.
            case UNAVAILABLE -> stampedPackOnDisk ? Decision.KEEP_LAST_KNOWN_GOOD : Decision.INSTALL_BUNDLED;
        };
    }

    /** Result of a {@link #writeManifest}: how many files landed on disk, how many were skipped. */
    public record WriteResult(int wrote, int skipped) { }

    /** Reads the version stamp from {@code target}, or {@code null} when unstamped/absent. */
    public static String readStamp(Path target) throws IOException {
        Path stamp = target.resolve(VERSION_STAMP);
        if (Files.isDirectory(target) && Files.exists(stamp)) {
            // Trimmed so a trailing newline written by hand or another tool still compares equal
            // to the version.
            return Files.readString(stamp).trim();
        }
        return null;
    }

    /** Removes the sibling staging dir {@code blw.tmp}, e.g. left over from a prior crash. */
    public static void cleanupTemp(Path datapacksDir) throws IOException {
        deleteRecursive(datapacksDir.resolve(TEMP_DIRNAME));
    }

    /**
     * Removes {@code blw.tmp} under {@code datapacksDir}, then creates it (and any parents)
     * empty and returns it.
     */
    public static Path freshTempDir(Path datapacksDir) throws IOException {
        Path tmp = datapacksDir.resolve(TEMP_DIRNAME);
        // Any leftover staging content is removed first so files from an aborted install never
        // leak into the new pack.
        deleteRecursive(tmp);
        Files.createDirectories(tmp);
        return tmp;
    }

    /**
     * Installs a whole {@link DatapackManifest} as the datapack at {@code target}. Extracts
     * into a fresh sibling {@code blw.tmp}, stamps it after a complete extract, then
     * {@link #commit}s. A failure before the commit leaves the live pack untouched.
     *
     * @param version the manifest version to stamp
     * @param warn    sink for skipped-file warnings
     */
    public static WriteResult installAtomically(
            DatapackManifest manifest, Path target, String version, Consumer<String> warn) throws IOException {
        Path datapacksDir = target.getParent();
        // The staging dir sits beside the target so the later move stays on one filesystem, where
        // an atomic rename is possible.
        Path tmp = freshTempDir(datapacksDir);
        WriteResult result = writeManifest(manifest, tmp, warn);
        // The stamp is written last: a crash mid-extract leaves an unstamped temp dir, never a
        // stamped partial pack.
        Files.writeString(tmp.resolve(VERSION_STAMP), version); // stamp only after a complete extract
        commit(tmp, target); // now swap the staged temp dir in as the live datapack
        return result;
    }

    /**
     * Swaps a fully staged {@code tmp} dir in as {@code target}: deletes {@code target},
     * then moves {@code tmp} onto it — atomically where supported, with a non-atomic
     * {@code REPLACE_EXISTING} fallback.
     */
    public static void commit(Path tmp, Path target) throws IOException {
        // The old pack is removed before the move, so between these two steps no pack exists at
        // target.
        if (Files.exists(target)) deleteRecursive(target);
        try {
            Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException notAtomic) {
            // Reached when the filesystem cannot rename atomically; the move then may copy and is
            // not all-or-nothing.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Writes a manifest's files into {@code targetDir}, overwriting same-named files in place.
     * A path that escapes {@code targetDir} is reported via {@code warn} and skipped — never
     * thrown.
     */
    public static WriteResult writeManifest(DatapackManifest manifest, Path targetDir, Consumer<String> warn) throws IOException {
        int wrote = 0;
        int skipped = 0;
        for (var f : manifest.files()) {
            Path rel = Paths.get(f.path()).normalize();
            // Normalizing first folds inner ".." segments, so "a/../../x" becomes "../x" and is
            // caught; an empty or "." path has zero names and is skipped too.
            if (rel.isAbsolute() || rel.startsWith("..") || rel.getNameCount() == 0) {
                warn.accept("Skipping datapack file outside target: " + f.path());
                skipped++;
                continue;
            }
            Path dest = targetDir.resolve(rel);
            Path parent = dest.getParent();
            if (parent != null) Files.createDirectories(parent);
            // Overwrites an existing file; a duplicate path in the manifest leaves the last
            // entry's content and counts twice in wrote.
            Files.writeString(dest, f.content());
            wrote++;
        }
        return new WriteResult(wrote, skipped);
    }

    /**
     * Deletes {@code path} recursively, deepest entries first. A failure to delete a
     * single entry is thrown, so nothing is left behind unnoticed.
     */
    public static void deleteRecursive(Path path) throws IOException {
        if (!Files.exists(path)) return;
        try (Stream<Path> walk = Files.walk(path)) {
            // Deepest paths first so every directory is already empty when its own delete runs.
            walk.sorted((a, b) -> b.getNameCount() - a.getNameCount())
                    .forEach(p -> {
                        try {
                            Files.deleteIfExists(p);
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    });
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
    }
}
