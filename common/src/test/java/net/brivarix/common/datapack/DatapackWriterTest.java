/*
 * Checks the datapack installer against a temporary directory. installAtomically must replace the
 * target's contents with the manifest's files, stamp the version and refuse any entry whose path
 * climbs out of the target, reporting it through the warning callback. It must also leave no temp
 * directory behind. decide is checked for how a fetch status, together with whether a pack is
 * already installed, maps to one of four decisions.
 */
package net.brivarix.common.datapack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatapackWriterTest {

    @Test
    void installAtomicallyStampsACompletePackAndSkipsEscapingPaths(@TempDir Path dir) throws Exception {
        Path target = dir.resolve("blw");
        Files.createDirectories(target);
        Files.writeString(target.resolve("stale.json"), "old");
        // The third entry resolves two levels above data, outside target, so it is the entry
        // expected to be refused.
        DatapackManifest manifest = new DatapackManifest("v1", List.of(
                new DatapackManifest.DatapackFile("pack.mcmeta", "{}"),
                new DatapackManifest.DatapackFile("data/blw/advancement/a.json", "{\"a\":1}"),
                new DatapackManifest.DatapackFile("data/../../evil.txt", "x")));
        List<String> warnings = new ArrayList<>();

        DatapackWriter.WriteResult result = DatapackWriter.installAtomically(manifest, target, "v1", warnings::add);

        // Two safe entries and one escaping entry give the expected pair 2 and 1, and the single
        // warning matches that one refusal.
        assertEquals(new DatapackWriter.WriteResult(2, 1), result);
        assertEquals(1, warnings.size());
        assertEquals("v1", DatapackWriter.readStamp(target));
        assertEquals("{\"a\":1}", Files.readString(target.resolve("data/blw/advancement/a.json")));
        // The stale file from before the install is gone, so the install replaces the directory
        // rather than merging into it.
        assertFalse(Files.exists(target.resolve("stale.json")));
        assertFalse(Files.exists(dir.resolve("evil.txt")));
        assertFalse(Files.exists(dir.resolve(DatapackWriter.TEMP_DIRNAME)));
    }

    @Test
    void decideCoversItsFourOutcomes() {
        assertEquals(DatapackWriter.Decision.SKIP_UNCHANGED, DatapackWriter.decide(DatapackFetch.Status.UNCHANGED, true));
        assertEquals(DatapackWriter.Decision.INSTALL_UPDATE, DatapackWriter.decide(DatapackFetch.Status.UPDATED, true));
        assertEquals(DatapackWriter.Decision.KEEP_LAST_KNOWN_GOOD, DatapackWriter.decide(DatapackFetch.Status.UNAVAILABLE, true));
        // When the fetch is unavailable, the boolean decides between keeping what is installed and
        // falling back to the bundled pack.
        assertEquals(DatapackWriter.Decision.INSTALL_BUNDLED, DatapackWriter.decide(DatapackFetch.Status.UNAVAILABLE, false));
    }
}
