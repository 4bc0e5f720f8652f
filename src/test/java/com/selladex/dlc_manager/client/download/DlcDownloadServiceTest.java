/*
 * Checks file downloading against a local HTTP server plus Modrinth and CurseForge API servers.
 * The system properties point the API base URLs at those servers. A per-test map of paths to
 * bodies drives the HTTP server. Counters and latches let each test make requests fail, serve byte
 * ranges, or hold a response mid-body. The tests cover CurseForge file picking, source fallback,
 * segmented range downloads, retries, deriving the file name from the URL, and cancelling a
 * required-download job.
 */
package com.selladex.dlc_manager.client.download;

import com.selladex.dlc_manager.TestGame;
import com.selladex.dlc_manager.client.required.DlcRequiredEntry;
import com.selladex.dlc_manager.client.required.DlcRequiredManager;
import com.selladex.dlc_manager.client.server.DlcServerRequiredStatus;
import com.selladex.dlc_manager.server.DlcServerDownloadService;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.CurseForgeStandIn;
import standin.ModrinthStandIn;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DlcDownloadServiceTest {
    @TempDir
    Path tmp;
    /**
     * Response bodies keyed by request path. A path missing from the map gets a 404.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Every Range header received, recorded as "null" when a request had none. The segment test
     * checks this list.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    /**
     * How many more requests should fail with 500. Each request decrements it, so a value of 2
     * fails the next two requests.
     */
    private final AtomicInteger failures = new AtomicInteger();
    /**
     * Opened once the server has sent half of /slow.jar, so the test knows the download is in
     * progress.
     */
    private final CountDownLatch hit = new CountDownLatch(1);
    /**
     * Holds the /slow.jar response until the test opens it, or for at most 10 seconds.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * When true, the handler parses the Range header and answers 206 with that slice. Otherwise it
     * sends the whole body with 200.
     */
    private volatile boolean ranged;
    private List<HttpServer> servers;
    private String url;

    /** The directUrl server: answers ranges when ranged, fails the first requests, holds /slow.jar mid-body. */
    @BeforeEach
    void start() throws IOException {
        // Port 0 lets the OS pick a free port, which is read back into url.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            try (ex) {
                byte[] body = files.get(ex.getRequestURI().getPath());
                String range = ex.getRequestHeaders().getFirst("Range");
                ranges.add(String.valueOf(range));
                // A missing body takes priority and gets a 404. Otherwise, while failures is still
                // positive, the request gets a 500 with no body.
                if (body == null || failures.getAndDecrement() > 0) {
                    ex.sendResponseHeaders(body == null ? 404 : 500, -1);
                    return;
                }
                // substring(6) skips the "bytes=" prefix, and the split limit of -1 keeps an empty
                // upper bound for open ranges like "bytes=0-".
                String[] bounds = ranged ? range.substring(6).split("-", -1) : new String[] {"0", ""};
                int from = Integer.parseInt(bounds[0]);
                // An open range ends at the last byte. For example, "bytes=0-" on a 10-byte body
                // serves bytes 0 through 9.
                int to = bounds[1].isEmpty() ? body.length - 1 : Integer.parseInt(bounds[1]);
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
                ex.sendResponseHeaders(ranged ? 206 : 200, to - from + 1);
                OutputStream out = ex.getResponseBody();
                // Only the first half of the slice is written and flushed, so the client already
                // holds partial data before any hold for /slow.jar.
                out.write(body, from, (to - from + 1) / 2);
                out.flush();
                if (ex.getRequestURI().getPath().equals("/slow.jar")) {
                    hit.countDown();
                    gate.await(10, TimeUnit.SECONDS);
                }
                // Writes the remaining bytes. For an odd slice of 5 bytes, the halves are 2 and 3.
                out.write(body, from + (to - from + 1) / 2, to - from + 1 - (to - from + 1) / 2);
            } catch (IOException | InterruptedException ignored) {
                // The client closed the connection.
            }
        });
        server.start();
        url = "http://localhost:" + server.getAddress().getPort();
        // The server order matters: index 0 serves direct URLs, index 1 Modrinth and index 2
        // CurseForge, as the two properties below read them.
        servers = List.of(server, ModrinthStandIn.start(tmp.resolve("mr"), 0), CurseForgeStandIn.start(tmp.resolve("cf"), 0));
        System.setProperty("dlc_manager.modrinthApi", "http://localhost:" + servers.get(1).getAddress().getPort());
        System.setProperty("dlc_manager.curseforgeApi", "http://localhost:" + servers.get(2).getAddress().getPort());
    }

    @AfterEach
    void stop() {
        // Opening the gate first lets a held /slow.jar handler finish, so stopping the servers
        // does not wait on it.
        gate.countDown();
        servers.forEach(server -> server.stop(0));
    }

    /** A stand-in file whose content is its name, last modified on the given day. */
    private static void standIn(TestGame game, String path, int day) throws IOException {
        // The file's content is its own name, so a test can tell which file was picked. The day
        // count times 86,400,000 ms gives the modified time, so a higher day means a newer file.
        Files.setLastModifiedTime(game.write(path, Path.of(path).getFileName().toString()), FileTime.fromMillis(day * 86_400_000L));
    }

    private static DlcServerRequiredStatus awaitRequired() throws InterruptedException {
        // Polls every 20 ms while the job is running, up to 500 times, which is about 10 seconds.
        for (int i = 0; i < 500 && "running".equals(DlcServerDownloadService.getRequiredDownloadStatus("").state); i++) {
            Thread.sleep(20);
        }
        return DlcServerDownloadService.getRequiredDownloadStatus("");
    }

    @Test
    void curseforgeProjectResolvesToTheNewestFileForTheLoaderAndVersion() throws Exception {
        try (TestGame game = new TestGame(tmp)) {
            // Only a-1 and a-2 match both neoforge and 1.21.1. Between them, a-2 is newer (day 2),
            // while a-3 (forge) and a-4 (1.21) are newer but do not match.
            standIn(game, "cf/77/neoforge/1.21.1/a-1.jar", 1);
            standIn(game, "cf/77/neoforge/1.21.1/a-2.jar", 2);
            standIn(game, "cf/77/forge/1.21.1/a-3.jar", 3);
            standIn(game, "cf/77/neoforge/1.21/a-4.jar", 4);
            Path file = DlcDownloadService.download(DlcDownloadSources.curseforge("77"), tmp.resolve("out"), "a.jar", null, null);
            assertEquals("a-2.jar", Files.readString(file));
        }
    }

    @Test
    void canceledRequiredJobStopsAndSaysSo() throws Exception {
        try (TestGame game = new TestGame(tmp)) {
            // 200,000 bytes is enough that the job is still reading when the server pauses at the
            // halfway point.
            files.put("/slow.jar", new byte[200_000]);
            game.write("DLC/required/slow.dc", "[basic]\nfile_name = slow.jar\n[download]\ndirectUrl = " + url + "/slow.jar\n");
            DlcServerDownloadService.startRequiredDownload(game.dir.resolve("DLC"), List.of("slow.dc"), "en_us");
            // The cancel is sent only after the server is holding the body mid-transfer. The gate
            // is then opened so the stalled read can end.
            assertTrue(hit.await(10, TimeUnit.SECONDS));
            assertTrue(DlcServerDownloadService.cancelRequiredDownload());
            gate.countDown();

            DlcServerRequiredStatus status = awaitRequired();
            assertEquals("canceled", status.state);
            assertTrue(status.canceled);
            // A cancelled job leaves no file at its target.
            assertFalse(game.exists("DLC/required/slow.jar"));
        }
    }

    @Test
    void failingSourceFallsThroughToTheNext() throws Exception {
        try (TestGame game = new TestGame(tmp)) {
            standIn(game, "mr/lib/neoforge/1.21.1/lib-1.jar", 1);
            // /gone.jar is not in the files map, so the direct URL gets a 404 and the download
            // moves on to the Modrinth project "lib".
            game.write("DLC/required/lib.dc", "[basic]\nfile_name = lib.jar\n[download]\ndirectUrl = " + url
                    + "/gone.jar\nmodrinth_projectid = lib\n");
            DlcRequiredEntry entry = DlcRequiredManager.load(game.dir.resolve("DLC")).get(0);
            assertEquals("lib-1.jar", Files.readString(DlcRequiredManager.download(entry, null, null)));
        }
    }

    @Test
    void bigFileOnARangeServerComesInSegments() throws Exception {
        try (TestGame game = new TestGame(tmp)) {
            game.settings("{\"downloads\": {\"minSegmentMB\": 1, \"maxSegmentsPerFile\": 4}}");
            // 3 << 20 is 3,145,728 bytes of seeded random data, so a byte-for-byte comparison can
            // catch misplaced segments.
            byte[] big = new byte[3 << 20];
            new Random(1).nextBytes(big);
            files.put("/big.bin", big);
            ranged = true;
            AtomicLong last = new AtomicLong();
            Path file = DlcDownloadService.download(url + "/big.bin", tmp.resolve("out"), "big.bin",
                    (done, total) -> last.set(done), null);
            assertArrayEquals(big, Files.readAllBytes(file));
            assertEquals(big.length, last.get());
            // After the open "bytes=0-" request, the file comes in four ranges of 786,432 bytes
            // each, which is 3,145,728 divided by maxSegmentsPerFile.
            assertEquals(Set.of("bytes=0-", "bytes=0-786431", "bytes=786432-1572863", "bytes=1572864-2359295",
                    "bytes=2359296-3145727"), new HashSet<>(ranges));
        }
    }

    @Test
    void requestsAreTriedMaxRetryCountTimesAndABlankNameComesFromTheUrl() throws Exception {
        try (TestGame game = new TestGame(tmp)) {
            game.settings("{\"downloads\": {\"maxRetryCount\": 3}}");
            files.put("/dir/pack.zip", "zip".getBytes());
            // With maxRetryCount 3, two failures still leave a third attempt that succeeds.
            failures.set(2);
            // A blank name makes the file name come from the last URL path segment without the
            // query, giving pack.zip.
            Path file = DlcDownloadService.download(url + "/dir/pack.zip?v=2", tmp.resolve("out"), " ", null, null);
            assertEquals(tmp.resolve("out/pack.zip"), file);
            assertEquals("zip", Files.readString(file));

            // Three failures use up all three attempts. The download then throws and leaves no
            // b.zip behind.
            failures.set(3);
            assertThrows(IOException.class,
                    () -> DlcDownloadService.download(url + "/dir/pack.zip", tmp.resolve("out"), "b.zip", null, null));
            assertFalse(Files.exists(tmp.resolve("out/b.zip")));
        }
    }
}
