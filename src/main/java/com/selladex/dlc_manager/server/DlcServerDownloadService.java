/*
 * Runs DLC downloads for the server's HTTP API and reports their progress. A start call picks
 * entries with pick(), wraps them in a Job, stores it in remoteJob or requiredJob, and starts it
 * on a daemon thread. Job.run spreads one task per entry over a fixed pool and sets its state when
 * the pool ends. Status calls read the stored job's atomic counters, per-entry progress array and
 * volatile fields while it runs, and keep reporting the last outcome after it ends. Every method
 * that reads or replaces a stored job is synchronized on the class, so a second start while one
 * runs returns the running job's status instead.
 */
package com.selladex.dlc_manager.server;

import com.selladex.dlc_manager.client.download.DlcDownloadEntry;
import com.selladex.dlc_manager.client.download.DlcDownloadService;
import com.selladex.dlc_manager.client.remote.DlcRemoteEntry;
import com.selladex.dlc_manager.client.remote.DlcRemoteManager;
import com.selladex.dlc_manager.client.required.DlcRequiredEntry;
import com.selladex.dlc_manager.client.required.DlcRequiredManager;
import com.selladex.dlc_manager.client.server.DlcServerRemoteItem;
import com.selladex.dlc_manager.client.server.DlcServerRemoteStatus;
import com.selladex.dlc_manager.client.server.DlcServerRequiredItem;
import com.selladex.dlc_manager.client.server.DlcServerRequiredStatus;
import com.selladex.dlc_manager.core.DlcPathConfig;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The server side of /api/remote/* and /api/required/*. One remote and one required job run at a
 * time, in the background, with up to maxConcurrentDownloads files at once. Remote items are keyed
 * by their .dc path under remote/, required items by theirs under required/; a download with an
 * empty key list takes every missing one.
 */
public final class DlcServerDownloadService {
    /**
     * Last job started through startRemoteDownload. It is kept after it ends, so status shows
     * done, failed or canceled until the next start replaces it.
     */
    private static Job<DlcRemoteEntry> remoteJob;
    private static Job<DlcRequiredEntry> requiredJob;

    private DlcServerDownloadService() {
    }

    /**
     * Outcome of the blocking downloadMissingRemote: success means no entry threw, downloadedCount
     * counts the entries that finished, and error holds the last failure's message.
     */
    public static class DownloadResult {
        public boolean success;
        public int downloadedCount;
        public String error;
    }

    /**
     * Lists the remote entries that DlcRemoteManager reports missing, with display names resolved
     * for lang; the keys returned here are what startRemoteDownload takes.
     */
    public static List<DlcServerRemoteItem> collectMissingRemoteItems(Path root, String lang) {
        List<DlcServerRemoteItem> items = new ArrayList<>();
        for (DlcRemoteEntry entry : DlcRemoteManager.collectMissing(root)) {
            DlcServerRemoteItem item = new DlcServerRemoteItem();
            item.key = entry.getKey();
            item.identifier = entry.getIdentifier();
            item.name = entry.resolveDisplayName(lang);
            item.fileName = entry.getFileName();
            items.add(item);
        }
        return items;
    }

    /** Downloads every missing remote file before returning. */
    public static DownloadResult downloadMissingRemote(Path root) {
        // Runs the job on the calling thread without storing it in remoteJob, so
        // getRemoteDownloadStatus does not see it and it cannot be canceled through this class;
        // the empty key list selects every missing entry.
        Job<DlcRemoteEntry> job = remoteJob(root, List.of());
        job.run();
        DownloadResult result = new DownloadResult();
        result.success = job.failed.get() == 0;
        result.downloadedCount = job.completed.get();
        result.error = job.error;
        return result;
    }

    /**
     * While a job is still running, the given keys are ignored and the running job's status comes
     * back; a finished or absent job is replaced. Creating and starting under the class lock means
     * two callers cannot both start one.
     */
    public static synchronized DlcServerRemoteStatus startRemoteDownload(Path root, List<String> keys, String lang) {
        if (remoteJob == null || !remoteJob.isRunning()) {
            remoteJob = remoteJob(root, keys);
            remoteJob.start("dlc-remote-download");
        }
        return getRemoteDownloadStatus(lang);
    }

    public static synchronized DlcServerRemoteStatus getRemoteDownloadStatus(String lang) {
        return status(new DlcServerRemoteStatus(), remoteJob, lang);
    }

    /**
     * Unlike the remote list, every entry from DlcRequiredManager.load is listed, with downloaded
     * and installed flags; item.id carries the entry key that the id-based methods match.
     */
    public static List<DlcServerRequiredItem> collectRequiredItems(Path root, String lang) {
        List<DlcServerRequiredItem> items = new ArrayList<>();
        for (DlcRequiredEntry entry : DlcRequiredManager.load(root)) {
            DlcServerRequiredItem item = new DlcServerRequiredItem();
            item.id = entry.getKey();
            item.identifier = entry.getIdentifier();
            item.name = entry.resolveDisplayName(lang);
            item.fileName = entry.getFileName();
            item.downloaded = DlcRequiredManager.isDownloaded(entry);
            item.installed = DlcRequiredManager.isInstalled(entry);
            items.add(item);
        }
        return items;
    }

    public static synchronized DlcServerRequiredStatus startRequiredDownload(Path root, List<String> ids, String lang) {
        if (requiredJob == null || !requiredJob.isRunning()) {
            // With empty ids, only entries that DlcRequiredManager.isMissing accepts are
            // downloaded; named ids are taken as given, missing or not.
            requiredJob = new Job<>(pick(DlcRequiredManager.load(root), ids, DlcRequiredManager::isMissing),
                    DlcRequiredManager::download);
            requiredJob.start("dlc-required-download");
        }
        return getRequiredDownloadStatus(lang);
    }

    public static synchronized DlcServerRequiredStatus getRequiredDownloadStatus(String lang) {
        DlcServerRequiredStatus status = status(new DlcServerRequiredStatus(), requiredJob, lang);
        // canceled is the raw cancel flag, so it can be true while state still reads running and
        // the remaining tasks wind down.
        status.canceled = requiredJob != null && requiredJob.cancel.get();
        return status;
    }

    /** True when a running job was told to stop. */
    public static synchronized boolean cancelRequiredDownload() {
        // getAndSet makes only the first call on a running job return true; a repeat call, or one
        // after the job ended, returns false. Tasks already downloading see the flag through their
        // cancel supplier, and queued ones return without downloading.
        return requiredJob != null && requiredJob.isRunning() && !requiredJob.cancel.getAndSet(true);
    }

    /** How many of the named entries had anything removed. */
    public static int uninstallRequired(Path root, List<String> ids) {
        // The missing predicate always answers false, so an empty or null id list selects nothing
        // and returns 0 instead of acting on every entry.
        return (int) pick(DlcRequiredManager.load(root), ids, entry -> false).stream().filter(DlcRequiredManager::uninstall).count();
    }

    /** How many of the named entries were installed. */
    public static int applyRequiredByIds(Path root, List<String> ids) {
        // Same selection as uninstallRequired, so empty ids select nothing; the count is of
        // entries whose apply call returned true.
        return (int) pick(DlcRequiredManager.load(root), ids, entry -> false).stream().filter(DlcRequiredManager::apply).count();
    }

    /**
     * Remote missingness depends on the root, so both the predicate and the download lambda
     * capture it, adapting DlcRemoteManager's root-first calls to the Download shape.
     */
    private static Job<DlcRemoteEntry> remoteJob(Path root, List<String> keys) {
        return new Job<>(pick(DlcRemoteManager.load(root), keys, entry -> DlcRemoteManager.isMissing(root, entry)),
                (entry, progress, cancel) -> DlcRemoteManager.download(root, entry, progress, cancel));
    }

    /** The entries named by keys; with no keys, those that are missing. */
    private static <T extends DlcDownloadEntry> List<T> pick(List<T> entries, List<String> keys, Predicate<T> missing) {
        // Example: keys ["remote/a.dc"] keep only the entry with that exact key, in the order of
        // entries rather than keys, while keys [] or null keep each entry the missing predicate
        // accepts. Unknown keys are dropped without notice.
        boolean all = keys == null || keys.isEmpty();
        return entries.stream().filter(entry -> all ? missing.test(entry) : keys.contains(entry.getKey())).toList();
    }

    private static <S extends DlcServerRemoteStatus> S status(S status, Job<?> job, String lang) {
        // With no stored job the status is idle and the counters keep their defaults.
        status.state = job == null ? "idle" : job.state;
        if (job == null) {
            return status;
        }
        // current is read once, so the name and file come from the same entry while pool threads
        // keep replacing it.
        DlcDownloadEntry current = job.current;
        status.total = job.entries.size();
        status.completed = job.completed.get();
        status.failed = job.failed.get();
        status.currentName = current == null ? null : current.resolveDisplayName(lang);
        status.currentFile = current == null ? null : current.getFileName();
        // Progress averages the per-entry fractions: four entries at 1, 0.5, 0 and 0 give 1.5 / 4
        // = 0.375. With no entries it reads 0 while running and 1 once ended, which avoids a
        // division by zero.
        float sum = 0;
        for (float part : job.progress) {
            sum += part;
        }
        status.progress = job.entries.isEmpty() ? ("running".equals(job.state) ? 0 : 1) : sum / job.entries.size();
        status.error = job.error;
        return status;
    }

    /**
     * Shape of one entry's download: progress receives (done, total) callbacks and cancel can be
     * polled to stop early; runOne treats DownloadCanceledException as a cancel, not a failure.
     */
    private interface Download<T> {
        void run(T entry, DlcDownloadService.ProgressListener progress, BooleanSupplier cancel) throws Exception;
    }

    private static final class Job<T extends DlcDownloadEntry> implements Runnable {
        private final List<T> entries;
        private final Download<T> download;
        /**
         * One fraction from 0 to 1 per entry, at the same index as in entries; each pool task
         * writes only its own slot.
         */
        private final float[] progress;
        private final AtomicBoolean cancel = new AtomicBoolean();
        private final AtomicInteger completed = new AtomicInteger();
        private final AtomicInteger failed = new AtomicInteger();
        /**
         * Starts as running at construction, so isRunning is already true before start(); run()
         * sets canceled, failed or done at the end.
         */
        private volatile String state = "running";
        /**
         * The entry most recently started by any pool thread, shown as the current file.
         */
        private volatile T current;
        private volatile String error;

        Job(List<T> entries, Download<T> download) {
            this.entries = entries;
            this.download = download;
            this.progress = new float[entries.size()];
        }

        boolean isRunning() {
            return "running".equals(state);
        }

        void start(String name) {
            // Daemon, so an unfinished download does not keep the JVM alive on shutdown.
            Thread thread = new Thread(this, name);
            thread.setDaemon(true);
            thread.start();
        }

        @Override
        public void run() {
            String name = Thread.currentThread().getName();
            // Pool threads take the job thread's name, such as dlc-remote-download, and are
            // daemons too; the pool size comes from the configured download limit.
            ExecutorService pool = Executors.newFixedThreadPool(DlcPathConfig.getMaxConcurrentDownloads(), runnable -> {
                Thread thread = new Thread(runnable, name);
                thread.setDaemon(true);
                return thread;
            });
            for (int i = 0; i < entries.size(); i++) {
                int index = i;
                pool.execute(() -> runOne(index));
            }
            // shutdown lets queued tasks finish, and the near-endless wait blocks until all of
            // them end, so the final state counts every entry.
            pool.shutdown();
            try {
                pool.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Cancel takes precedence over failures, so a job with one failure that was then
            // canceled reads canceled.
            state = cancel.get() ? "canceled" : failed.get() > 0 ? "failed" : "done";
        }

        private void runOne(int index) {
            // Tasks still queued after a cancel return here, leaving their progress at 0 and both
            // counters unchanged.
            if (cancel.get()) {
                return;
            }
            T entry = entries.get(index);
            current = entry;
            try {
                // Example: 300 of 1200 bytes stores 0.25 in this entry's slot; a total of 0 or
                // less stores 0.
                download.run(entry, (done, total) -> progress[index] = total > 0 ? (float) done / total : 0, cancel::get);
                completed.incrementAndGet();
            } catch (DlcDownloadService.DownloadCanceledException e) {
                // The job's state tells of the cancel.
            } catch (Exception e) {
                failed.incrementAndGet();
                // Only the last failure is kept, prefixed with the file name, falling back to the
                // exception's toString when it has no message.
                error = entry.getFileName() + ": " + (e.getMessage() == null ? e.toString() : e.getMessage());
            }
            // Marks the slot finished whether the entry succeeded, failed or was canceled
            // mid-download, so overall progress reaches 1 once every entry has run.
            progress[index] = 1;
        }
    }
}
