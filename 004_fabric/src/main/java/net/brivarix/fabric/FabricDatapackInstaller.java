package net.brivarix.fabric;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;

import net.brivarix.common.BuildInfo;
import net.brivarix.common.api.ApiClient;
import net.brivarix.common.datapack.DatapackFetch;
import net.brivarix.common.datapack.DatapackManifest;
import net.brivarix.common.datapack.DatapackWriter;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

/**
 * Pulls the versioned advancement datapack from the API into the live world's datapacks folder,
 * keeping what is already on disk when the API has nothing new or is unavailable. The versioning
 * and fallback logic is delegated to the shared {@link DatapackWriter}; this class supplies the
 * Fabric-specific parts: where the folder is
 * ({@link MinecraftServer#getWorldPath(LevelResource)}) and how the packs are reloaded
 * ({@link PackRepository} + {@link MinecraftServer#reloadResources}).
 *
 * <p>{@link #install} is called from {@code SERVER_STARTING}. After writing an update it reloads
 * the packs in-process (see {@link #reloadPacks}).
 */
public final class FabricDatapackInstaller {

    /** The pack folder under the world's {@code datapacks/} dir. */
    private static final String DATAPACK_DIRNAME = "blw";

    /** Attempt the in-process reload after writing the files. */
    private static final boolean AUTO_RELOAD = true;

    private final ApiClient api;
    private final Logger log;
    private String installedVersion = "";

    public FabricDatapackInstaller(ApiClient api, Logger log) {
        this.api = api;
        this.log = log;
    }

    /** The version stamp of what is on disk after the last install — reported to the API. */
    public String installedVersion() {
        return installedVersion;
    }

    /**
     * Install (or refresh) the datapack into the world's {@code datapacks/blw}, then reload the
     * packs.
     *
     * @return {@code true} if the on-disk pack changed this call.
     */
    public boolean install(MinecraftServer server) {
        // The path is normalized so that the temp cleanup and the target folder resolve against
        // the same absolute directory.
        Path datapacksDir = server.getWorldPath(LevelResource.DATAPACK_DIR).toAbsolutePath().normalize();
        Path target = datapacksDir.resolve(DATAPACK_DIRNAME);

        // Clear leftovers from a previous failed attempt. Best-effort — a failure must not stop
        // the install.
        try {
            // Must run before the stamp is read and the pack is written, so leftovers from an
            // interrupted install are not mistaken for the current pack.
            DatapackWriter.cleanupTemp(datapacksDir);
        } catch (IOException e) {
            log.warn("datapack: temp cleanup failed: {}", e.getMessage());
        }

        String bundledVersion = "bundled-" + BuildInfo.version();
        String existing;
        try {
            existing = DatapackWriter.readStamp(target);
        } catch (IOException e) {
            // An unreadable stamp is treated as no pack on disk, so the full pack is requested and
            // a last-known-good is not kept.
            existing = null;
        }
        // Only an api-<hash> stamp is usable as the API's `since`; a `bundled-` stamp means we
        // installed the fallback, so ask the API for everything.
        String currentHash = (existing != null && existing.startsWith("api-"))
                ? existing.substring("api-".length()) : null;

        DatapackFetch fetch = api.fetchDatapack(currentHash);
        // Whether a pack is already on disk decides between keeping the last-known-good pack and
        // falling back to the bundled one when the API fails.
        DatapackWriter.Decision decision = DatapackWriter.decide(fetch.status(), existing != null);

        try {
            switch (decision) {
                case SKIP_UNCHANGED -> {
                    installedVersion = existing;
                    log.info("Brivarix.world datapack: unchanged (API 304) — keeping {}.", existing);
                    return false;
                }
                case KEEP_LAST_KNOWN_GOOD -> {
                    installedVersion = existing;
                    log.info("datapack: API unavailable — keeping last-known-good {}.", existing);
                    return false;
                }
                case INSTALL_BUNDLED -> {
                    // In this branch only the version is recorded; nothing is written or reloaded
                    // here.
                    installedVersion = bundledVersion;
                    log.info("Brivarix.world datapack: API unavailable — using the mod-bundled pack.");
                    return false;
                }
                case INSTALL_UPDATE -> { /* fall through */ }
                default -> {
                    return false;
                }
            }
            // INSTALL_UPDATE
            DatapackManifest manifest = fetch.manifest();
            String version = "api-" + manifest.version();
            installedVersion = version;
            log.info("Brivarix.world datapack: API version {} ({} files).",
                    manifest.version(), manifest.files().size());
            // installedVersion is already set above, so the reported version is still right even
            // when nothing is written.
            if (version.equals(existing)) return false; // API confirms we're already current.

            // Write the pack atomically into `blw` and stamp the version.
            DatapackWriter.WriteResult r =
                    DatapackWriter.installAtomically(manifest, target, version, log::warn);
            log.info("Brivarix.world datapack: wrote {} files, skipped {}.", r.wrote(), r.skipped());
            // Runs only after a successful write, so a failed write never triggers a reload.
            reloadPacks(server);
            return true;
        } catch (Exception e) {
            log.warn("Failed to install Brivarix.world datapack into {}: {}", target, e.getMessage());
            return false;
        }
    }

    /**
     * Optional in-process update: rescan the pack repository so the newly-written
     * {@code file/blw} is picked up, then reload the resources without a restart. Failures are
     * logged and the next restart applies the pack. Gated by {@link #AUTO_RELOAD}.
     */
    private void reloadPacks(MinecraftServer server) {
        if (!AUTO_RELOAD) return;
        try {
            PackRepository repo = server.getPackRepository();
            // reload() rescans the pack sources on disk but does not select the new pack, so keep
            // the current selection and append ours if it is available.
            repo.reload();
            // A copy is made so that the repository's own selection list is never changed;
            // LinkedHashSet keeps the existing pack order and puts ours last.
            Set<String> selected =
                    new LinkedHashSet<>(repo.getSelectedIds());
            String id = "file/" + DATAPACK_DIRNAME;
            // Our pack is added only if the rescan found it; otherwise the reload runs with the
            // current selection unchanged.
            if (repo.getAvailableIds().contains(id)) selected.add(id);
            // Completes asynchronously; log success or failure.
            server.reloadResources(selected).whenComplete((v, err) -> {
                if (err != null) {
                    log.warn("datapack: reloadResources failed ({}). Restart the server to apply the new advancements.",
                            err.getMessage());
                } else {
                    log.info("datapack: reloaded resources — no restart needed.");
                }
            });
        } catch (Throwable t) {
            log.warn("datapack: pack reload failed ({}). Restart the server to apply the new advancements.",
                    t.getMessage());
        }
    }
}
