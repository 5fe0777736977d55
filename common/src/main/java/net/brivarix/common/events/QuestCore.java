package net.brivarix.common.events;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import net.brivarix.common.platform.PluginLogger;
import net.brivarix.common.platform.Scheduler;

/**
 * The quest-event pipeline: holds the backend's {@link Manifest} for the platform bridge to gate
 * on, and queues the events the bridge submits until the backend accepts them.
 *
 * <p>Every queued event is also a line of JSON in the spool file under {@code dir}, so events
 * that were not yet accepted when the server stopped (or crashed) are sent after the next start.
 */
public class QuestCore {

    /** Most events per POST; a larger backlog goes out in several posts in one run. */
    private static final int MAX_BATCH = 500;

    private final HttpEventApiClient api;
    private final Scheduler scheduler;
    private final PluginLogger logger;
    private final Path spool;
    private final CoreConfig config;

    /** Guarded by itself; the spool file always holds exactly these events, in this order. */
    private final List<Event> queue = new ArrayList<>();
    /** Held for a whole send so the periodic sender and stop() never post the same events. */
    private final Object sendLock = new Object();
    private volatile Manifest manifest = Manifest.empty();
    private Scheduler.Cancellable senderTask;
    private Scheduler.Cancellable manifestTask;

    public QuestCore(HttpEventApiClient api, Scheduler scheduler, PluginLogger logger, Path dir,
                     CoreConfig config) {
        this.api = api;
        this.scheduler = scheduler;
        this.logger = logger;
        // The spool path is fixed under dir. Directories are created only on the first write.
        this.spool = dir.resolve("spool.jsonl");
        this.config = config;
    }

    /** Loads the spool, then fetches the manifest now and every refresh interval, and starts the sender. */
    public void start() {
        // The spool is read before the queue lock is taken, so the file read does not hold up
        // submit.
        List<Event> spooled = readSpool();
        synchronized (queue) {
            // The spool already holds anything submitted before start, so it replaces the queue.
            queue.clear();
            queue.addAll(spooled);
        }
        if (!spooled.isEmpty()) logger.info("Quest events: " + spooled.size() + " spooled events to send.");
        // An initial delay of 0 fetches the manifest at once. Until that fetch succeeds,
        // manifest() returns the empty one, which emits no event types.
        manifestTask = scheduler.repeatAsync(0, config.manifestRefreshMs(), this::refreshManifest);
        // The first send waits one full interval. The catch logs unexpected errors from a run
        // instead of letting them escape into the scheduler.
        senderTask = scheduler.repeatAsync(config.senderIntervalMs(), config.senderIntervalMs(), () -> {
            try {
                sendQueued();
            } catch (Exception e) {
                logger.error("Unexpected error in quest event sender", e);
            }
        });
    }

    /** Cancels the tasks and sends once more; what is not accepted stays spooled for the next start. */
    public void stop() {
        // The tasks are cancelled before the final send. The null checks let stop() run without a
        // prior start().
        if (manifestTask != null) manifestTask.cancel();
        if (senderTask != null) senderTask.cancel();
        // This runs on the calling thread. It waits on sendLock while a scheduled send is still
        // posting, then sends whatever remains.
        sendQueued();
        synchronized (queue) {
            if (!queue.isEmpty()) logger.info("Quest events: " + queue.size() + " left spooled for the next start.");
        }
    }

    /** The last manifest fetched; {@link Manifest#empty()} until the first fetch succeeds. */
    public Manifest manifest() {
        return manifest;
    }

    /** Queues the event for the sender and appends it to the spool. */
    public void submit(Event event) {
        // The add and the spool append share one lock, so queue order and spool line order always
        // match.
        synchronized (queue) {
            queue.add(event);
            try {
                Files.createDirectories(spool.getParent());
                Files.writeString(spool, HttpEventApiClient.GSON.toJson(event) + "\n", StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                // Still queued in memory; only a restart before it is sent loses it.
                logger.warn("Quest events: could not spool event: " + e.getMessage());
            }
        }
    }

    private void refreshManifest() {
        Manifest m = api.fetchManifest();
        // A failed fetch keeps the last manifest, so a backend outage does not switch events off.
        if (m == null) {
            logger.debug("Quest events: manifest fetch failed; keeping the last one.");
            return;
        }
        // The volatile write hands the new manifest to other threads without locking.
        manifest = m;
    }

    /** Posts the queue in batches until it is empty or a post fails. */
    private void sendQueued() {
        synchronized (sendLock) {
            while (true) {
                List<Event> batch;
                synchronized (queue) {
                    if (queue.isEmpty()) return;
                    // The batch is copied so the post runs without the queue lock. submit can keep
                    // appending meanwhile.
                    batch = new ArrayList<>(queue.subList(0, Math.min(MAX_BATCH, queue.size())));
                }
                HttpEventApiClient.SendResult result = api.sendEvents(batch);
                // FAILED removes nothing. The same head batch is posted again on the next run.
                if (result == HttpEventApiClient.SendResult.FAILED) {
                    logger.debug("Quest events: send failed; " + batch.size() + " kept for the next run.");
                    return;
                }
                if (result == HttpEventApiClient.SendResult.REJECTED) {
                    logger.warn("Quest events: backend rejected " + batch.size() + " events. Dropping.");
                }
                synchronized (queue) {
                    // Only this method removes, and submit only appends, so the batch is still the head.
                    queue.subList(0, batch.size()).clear();
                    // The spool is rewritten after every batch, so a restart from here on does not
                    // resend events already handled, even partway through a backlog.
                    rewriteSpool();
                }
            }
        }
    }

    /** Caller holds the queue lock. Written aside and moved over, so a crash leaves the old or new spool. */
    private void rewriteSpool() {
        try {
            Files.createDirectories(spool.getParent());
            Path tmp = spool.resolveSibling(spool.getFileName() + ".tmp");
            List<String> lines = new ArrayList<>(queue.size());
            for (Event e : queue) lines.add(HttpEventApiClient.GSON.toJson(e));
            Files.write(tmp, lines, StandardCharsets.UTF_8);
            // A failed write or move is only logged and leaves the previous spool file as it was.
            Files.move(tmp, spool, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            logger.warn("Quest events: could not rewrite spool: " + e.getMessage());
        }
    }

    private List<Event> readSpool() {
        List<Event> out = new ArrayList<>();
        // No spool file means nothing is left to resend.
        if (!Files.exists(spool)) return out;
        try {
            for (String line : Files.readAllLines(spool, StandardCharsets.UTF_8)) {
                // Blank lines are skipped rather than handed to Gson.
                if (line.isBlank()) continue;
                try {
                    out.add(HttpEventApiClient.GSON.fromJson(line, Event.class));
                } catch (RuntimeException bad) {
                    // A torn last line from a crash mid-append loses only that event.
                    logger.warn("Quest events: skipping unreadable spool line.");
                }
            }
        } catch (IOException e) {
            logger.warn("Quest events: could not read spool: " + e.getMessage());
        }
        return out;
    }
}
