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
import net.minecraft.SharedConstants;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

/**
 * Pulls the advancement datapack from the Brivarix World API and installs it
 * into the running world's datapacks directory.
 *
 * The API-served datapack is preferred over the jar-bundled one — see
 * {@link DatapackWriter#decide}: a 304 keeps what's already on disk (judged by
 * the on-disk stamp), a fetched manifest installs, and an unreachable API keeps
 * the last installed pack or falls back to the jar-bundled one.
 * Install writes atomically and {@code reloadResources} activates it with no restart.
 *
 * A datapack-install failure must never block the caller, so operations
 * swallow their own exceptions and log a warning.
 */
public final class FabricDatapackInstaller {

    /**
     * Directory name under the world's datapacks folder; the reload step selects the pack as
     * "file/" plus this name, so both must stay in step.
     */
    private static final String DATAPACK_DIRNAME = "blw";

    /** Reload resources so the new advancements take effect without a server restart. */
    private static final boolean AUTO_RELOAD = true;

    private final ApiClient api;
    private final Logger log;
    /**
     * Starts empty and is set only by install(); on an exception path it falls back to the stamp
     * that was on disk, as a failed write leaves that pack in place.
     */
    private String installedVersion = "";

    public FabricDatapackInstaller(ApiClient api, Logger log) {
        this.api = api;
        this.log = log;
    }

    /** The version of the datapack currently installed, or "" if none. */
    public String installedVersion() { return installedVersion; }

    /** @return true if a new datapack was written and a reload was started. */
    public boolean install(MinecraftServer server) {
        // Normalised absolute path, so the temp cleanup and the target both resolve against the
        // same directory.
        Path datapacksDir = server.getWorldPath(LevelResource.DATAPACK_DIR).toAbsolutePath().normalize();
        Path target = datapacksDir.resolve(DATAPACK_DIRNAME);

        // Clears leftovers from an interrupted atomic write before anything reads the stamp; a
        // failure here is logged and install carries on.
        try { DatapackWriter.cleanupTemp(datapacksDir); }
        catch (IOException e) { log.warn("datapack: temp cleanup failed: {}", e.getMessage()); }

        String bundledVersion = "bundled-" + BuildInfo.version();
        String existing;
        // An unreadable stamp is treated like no pack at all, so the API is asked without a hash
        // and "existing" reads as absent to decide().
        try { existing = DatapackWriter.readStamp(target); }
        catch (IOException e) { existing = null; }
        // Only API-written stamps carry a hash to send; e.g. "api-abc123" sends "abc123", while a
        // "bundled-…" stamp or none sends null and forces a full fetch.
        String currentHash = (existing != null && existing.startsWith("api-"))
                ? existing.substring("api-".length()) : null;

        // API first: send our current hash and let the server decide. On a
        // 304 we keep what's on disk — no re-download, no re-write, nothing
        // to reload. On 200 we write atomically, which also covers the first
        // run (no datapack dir yet). On an API failure we keep an installed
        // pack, or fall back to the jar-bundled one.
        String mcVersion = SharedConstants.getCurrentVersion().name();
        DatapackFetch fetch = api.fetchDatapack(currentHash, mcVersion);
        // The second argument tells decide() whether a last-known-good pack exists on disk to fall
        // back to.
        DatapackWriter.Decision decision = DatapackWriter.decide(fetch.status(), existing != null);

        try {
            switch (decision) {
                case SKIP_UNCHANGED -> {
                    // Only reached on a 304, which implies we sent a hash, so existing is non-null
                    // here.
                    installedVersion = existing;
                    log.info("Brivarix.world datapack: unchanged (API 304) — keeping {}.", existing);
                    return false;
                }
                case KEEP_LAST_KNOWN_GOOD -> {
                    installedVersion = existing;
                    log.info("datapack: API unavailable — keeping last-known-good {}.", existing);
                    return false;
                }
                // Nothing is written for the bundled case, so any stale API pack left on disk is
                // not touched here.
                case INSTALL_BUNDLED -> {
                    installedVersion = bundledVersion;
                    log.info("Brivarix.world datapack: API unavailable — using the mod-bundled pack.");
                    return false; // nothing written to disk, so nothing to reload
                }
                case INSTALL_UPDATE -> {
                    DatapackManifest manifest = fetch.manifest();
                    // The "api-" prefix is what the stamp check above strips, so it must match
                    // that literal exactly.
                    String version = "api-" + manifest.version();
                    installedVersion = version;
                    log.info("Brivarix.world datapack: API version {} ({} files).", manifest.version(), manifest.files().size());
                    // 200 can carry an unchanged version: nothing to write or reload.
                    if (version.equals(existing)) return false;
                    // Writes to the target with the new stamp; per-file problems go to the warn
                    // log instead of aborting, reported as skipped.
                    var r = DatapackWriter.installAtomically(manifest, target, version, log::warn);
                    log.info("Brivarix.world datapack: wrote {} files, skipped {}.", r.wrote(), r.skipped());
                }
                // Any decision not handled above writes nothing and so never triggers a reload.
                default -> {
                    return false;
                }
            }
        } catch (Exception e) {
            // Install must never throw to the caller; every failure ends as a warning and a false
            // result.
            installedVersion = existing == null ? "" : existing;
            log.warn("Failed to install Brivarix.world datapack into {}: {}", target, e.getMessage());
            return false;
        }

        // Re-scan packs and reload resources asynchronously so the new
        // advancements appear live, force-including our pack in the
        // selected set.
        if (AUTO_RELOAD) reloadPacks(server);
        // True only when a new pack was written in INSTALL_UPDATE; the reload itself finishes
        // later and may still fail.
        return true;
    }

    /**
     * Tell the pack repository to re-scan and force-select our datapack, then
     * reload resources asynchronously.
     */
    private void reloadPacks(MinecraftServer server) {
        try {
            PackRepository repo = server.getPackRepository();
            // Re-scans the folder first so a newly written pack shows up in the available ids
            // checked below.
            repo.reload();

            // Copies the current selection, keeping its order, so existing packs stay enabled and
            // ours is added last.
            Set<String> selected = new LinkedHashSet<>(repo.getSelectedIds());
            String id = "file/" + DATAPACK_DIRNAME;
            // Adding an id the repository does not know could make the reload fail, so ours is
            // added only once the scan finds it.
            if (repo.getAvailableIds().contains(id)) {
                selected.add(id);
            }

            // Runs asynchronously; the outcome is only logged, and a failure leaves the pack on
            // disk to apply at next restart.
            server.reloadResources(selected).whenComplete((v, err) -> {
                if (err != null) {
                    log.warn("datapack: reloadResources failed ({}). Restart the server to apply the new advancements.", err.getMessage());
                } else {
                    log.info("datapack: reloaded resources — no restart needed.");
                }
            });
        } catch (Throwable t) {
            log.warn("datapack: pack reload failed ({}). Restart the server to apply the new advancements.", t.getMessage());
        }
    }

}
