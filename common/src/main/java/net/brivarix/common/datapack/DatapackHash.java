package net.brivarix.common.datapack;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;

/**
 * Content hash of a datapack: lowercase SHA-256 hex over the files in path order, each file
 * as its path, a NUL, its content and a NUL (UTF-8). The backend advertises this value as the
 * pack version, so a fetched bundle can be checked against it.
 */
public final class DatapackHash {
    private DatapackHash() { }

    /**
     * Files are sorted by path first, so the same set of files gives the same hash whatever order
     * the manifest lists them in. An empty manifest gives the hash of no input.
     */
    public static String of(DatapackManifest manifest) {
        MessageDigest sha;
        try {
            sha = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256.
            throw new IllegalStateException(e);
        }
        // The NUL separators keep ("ab", "c") and ("a", "bc") apart.
        List<DatapackManifest.DatapackFile> files = manifest.files().stream()
                .sorted(Comparator.comparing(DatapackManifest.DatapackFile::path))
                .toList();
        for (DatapackManifest.DatapackFile f : files) {
            sha.update(f.path().getBytes(StandardCharsets.UTF_8));
            sha.update((byte) 0);
            sha.update(f.content().getBytes(StandardCharsets.UTF_8));
            sha.update((byte) 0);
        }
        // HexFormat.of() emits lowercase digits: 64 characters for the 32-byte digest.
        return HexFormat.of().formatHex(sha.digest());
    }
}
