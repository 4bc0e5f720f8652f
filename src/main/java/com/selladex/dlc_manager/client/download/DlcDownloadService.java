package com.selladex.dlc_manager.client.download;

import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.core.DlcTmpPaths;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/**
 * Downloads one URL into a folder, on either side (the API calls it on a dedicated server), with
 * the downloads settings: connect timeout, task timeout (one file's whole download, and the read
 * timeout), tries per request, and for a file of at least minSegmentMB on a server that takes
 * ranges, up to maxSegmentsPerFile ranges at once. The file is written under the temporary folder
 * and moved in place when complete.
 */
public final class DlcDownloadService {
    private static final int MB = 1024 * 1024;

    private DlcDownloadService() {
    }

    /**
     * Unchecked, so it passes through retry's IOException catch and stops all tries at once.
     */
    public static class DownloadCanceledException extends RuntimeException {
        public DownloadCanceledException() {
            super("canceled");
        }
    }

    /** Bytes written so far and the total (-1 when unknown); called from worker threads. */
    public interface ProgressListener {
        void update(long downloaded, long total);
    }

    /**
     * Returns the saved file. A blank fileName takes the last part of the URL's path. progress and
     * cancel may be null; cancel is polled, and true throws DownloadCanceledException.
     */
    public static Path download(String url, Path dir, String fileName, ProgressListener progress, BooleanSupplier cancel)
            throws IOException {
        Path target = dir.resolve(fileName == null || fileName.isBlank() ? nameFromUrl(url) : fileName.trim());
        // Temporary files go under the DLC root when one is set, else under the game folder.
        Path base = DlcPathConfig.getDlcRoot() == null ? DlcPaths.gameDir() : DlcPathConfig.getDlcRoot();
        // A uniquely named .part file per call, so concurrent downloads never share one.
        Path tmp = Files.createTempFile(Files.createDirectories(DlcTmpPaths.resolve(base, "download")), "dl", ".part");
        try {
            // The channel is closed before the move.
            try (FileChannel out = FileChannel.open(tmp, StandardOpenOption.WRITE)) {
                new Job(url, out, progress, cancel).run();
            }
            Files.createDirectories(target.getParent());
            // The target only appears once the whole body is written. REPLACE_EXISTING lets a new
            // download overwrite an older copy.
            return Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temp file is gone and this does nothing. On failure or
            // cancel it removes the partial file.
            Files.deleteIfExists(tmp);
        }
    }

    static String nameFromUrl(String url) {
        String path = URI.create(url.trim()).getPath();
        String name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
        // An empty, blank or dots-only name, as from a URL ending in '/', becomes "download".
        return name.matches("[.\\s]*") ? "download" : name;
    }

    /** A GET with the timeouts; anything but 2xx is an IOException. range may be null. */
    static HttpURLConnection open(String url, String range) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) URI.create(url.trim()).toURL().openConnection();
        // Seconds to milliseconds; a setting of 0 means no timeout for HttpURLConnection.
        conn.setConnectTimeout(DlcPathConfig.getConnectTimeoutSeconds() * 1000);
        // The task timeout also bounds each single read.
        conn.setReadTimeout(DlcPathConfig.getTaskTimeoutSeconds() * 1000);
        conn.setRequestProperty("User-Agent", "dlc_manager");
        if (range != null) {
            conn.setRequestProperty("Range", range);
        }
        int code = conn.getResponseCode();
        if (code / 100 != 2) {
            conn.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return conn;
    }

    private interface Attempt {
        void run() throws IOException;
    }

    private static final class Job {
        private final String url;
        private final FileChannel out;
        private final ProgressListener progress;
        private final BooleanSupplier cancel;
        /**
         * One deadline for the whole file, across every try and segment; a 60 s task timeout adds
         * 60,000,000,000 ns.
         */
        private final long deadline = System.nanoTime() + DlcPathConfig.getTaskTimeoutSeconds() * 1_000_000_000L;
        /**
         * Atomic because segment threads add to it at the same time.
         */
        private final AtomicLong done = new AtomicLong();
        private long total = -1;

        Job(String url, FileChannel out, ProgressListener progress, BooleanSupplier cancel) {
            this.url = url;
            this.out = out;
            this.progress = progress;
            this.cancel = cancel;
        }

        void run() throws IOException {
            // The first request asks for everything from byte 0; a 206 answer shows the server
            // takes ranges.
            HttpURLConnection[] first = new HttpURLConnection[1];
            // An array because the lambda cannot assign a local.
            retry(() -> first[0] = open(url, "bytes=0-"));
            total = first[0].getContentLengthLong();
            int parts = DlcPathConfig.getMaxSegmentsPerFile();
            // One stream when the server ignores ranges, segments are off, or the file is under
            // minSegmentMB. An unknown length (-1) also lands here whenever minSegmentMB is 0 or
            // more. The first connection is reused, so the body is not requested twice.
            if (first[0].getResponseCode() != 206 || parts < 2 || total < (long) DlcPathConfig.getMinSegmentMB() * MB) {
                part(0, -1, first[0]);
                return;
            }
            // The probing response is dropped; each segment asks for its own range.
            first[0].disconnect();
            ExecutorService pool = Executors.newFixedThreadPool(parts, runnable -> {
                Thread thread = new Thread(runnable, "dlc-download-segment");
                // Daemon threads, so a stuck segment does not hold the JVM open.
                thread.setDaemon(true);
                return thread;
            });
            try {
                List<Future<Object>> futures = new ArrayList<>();
                // Ceiling division: total 10 with 3 parts gives size 4 and ranges 0-3, 4-7, 8-9.
                long size = (total + parts - 1) / parts;
                for (long start = 0; start < total; start += size) {
                    long from = start;
                    // end is inclusive, as in HTTP ranges.
                    long end = Math.min(total, start + size) - 1;
                    futures.add(pool.submit(() -> {
                        part(from, end, null);
                        return null;
                    }));
                }
                for (Future<Object> future : futures) {
                    // Waits in order. The first failure ends the wait, and shutdownNow then
                    // interrupts the other segments.
                    future.get();
                }
            } catch (ExecutionException e) {
                // Cancel comes out as itself, not wrapped.
                if (e.getCause() instanceof RuntimeException runtime) {
                    throw runtime;
                }
                throw e.getCause() instanceof IOException io ? io : new IOException(e.getCause());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException();
            } finally {
                pool.shutdownNow();
            }
        }

        /**
         * Writes bytes from..end (end < 0: the whole body) at their offsets. A failed try goes on
         * where it stopped; a server that answers 200 instead sends the whole file again.
         */
        private void part(long from, long end, HttpURLConnection first) throws IOException {
            // One-element arrays let the retry lambda keep the position and the unused first
            // connection between tries.
            long[] pos = {from};
            HttpURLConnection[] pending = {first};
            retry(() -> {
                HttpURLConnection conn = pending[0] != null ? pending[0] : open(url, "bytes=" + pos[0] + "-" + (end < 0 ? "" : end));
                // The first connection serves only the first try; later tries open a range from
                // the current position.
                pending[0] = null;
                try (InputStream in = conn.getInputStream()) {
                    // A 200 answer to a range from a non-zero offset resends the whole file. A
                    // segment cannot use it. A whole-body download rolls its progress back and
                    // starts again at 0.
                    if (conn.getResponseCode() == 200 && pos[0] > 0) {
                        if (end >= 0) {
                            throw new IOException("Range not honoured: " + url);
                        }
                        add(-pos[0]);
                        pos[0] = 0;
                    }
                    byte[] buffer = new byte[65536];
                    for (int n; (end < 0 || pos[0] <= end) && (n = in.read(buffer)) > 0; ) {
                        check();
                        // Clips the last chunk to the range: pos 90, end 99 and 65536 bytes read
                        // writes 10.
                        n = end < 0 ? n : (int) Math.min(n, end + 1 - pos[0]);
                        // Positional writes, so segments fill one file at once without sharing a
                        // file position.
                        out.write(ByteBuffer.wrap(buffer, 0, n), pos[0]);
                        pos[0] += n;
                        add(n);
                    }
                } finally {
                    conn.disconnect();
                }
                // With total -1 a whole-body download has nothing to check its length against.
                long want = end < 0 ? total : end + 1;
                if (want >= 0 && pos[0] < want) {
                    throw new IOException("Download ended early: " + url);
                }
            });
        }

        /** Tries up to maxRetryCount times; cancel and the task timeout stop it at once. */
        private void retry(Attempt attempt) throws IOException {
            IOException last = null;
            for (int i = 0; i < DlcPathConfig.getMaxRetryCount(); i++) {
                check();
                try {
                    attempt.run();
                    return;
                } catch (IOException e) {
                    last = e;
                }
            }
            throw last;
        }

        private void check() throws IOException {
            if (cancel != null && cancel.getAsBoolean()) {
                throw new DownloadCanceledException();
            }
            if (System.nanoTime() > deadline) {
                throw new IOException("Download timed out: " + url);
            }
        }

        private void add(long bytes) {
            long now = done.addAndGet(bytes);
            if (progress != null) {
                progress.update(now, total);
            }
        }
    }
}
