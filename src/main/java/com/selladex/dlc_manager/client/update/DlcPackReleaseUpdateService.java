package com.selladex.dlc_manager.client.update;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.selladex.dlc_manager.client.download.DlcDownloadService;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.server.DlcServerVersionUtil;
import com.selladex.dlc_manager.core.DcConfigIO;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.core.DlcTmpPaths;
import com.selladex.dlc_manager.core.JsonCaseUtil;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * Modpack releases on GitHub, from the repository of the setting updateGithubRepo (owner/repo).
 * A release's tag gives its "base+dlc" version and its .zip assets are update packages: for the
 * client when the name holds "client", for a server when it holds "server", else for both. GitHub
 * lists the newest first; the releases listed before the one of the current version are pending,
 * and the first is the target. The system property dlc_manager.githubApi replaces GitHub's address.
 */
public final class DlcPackReleaseUpdateService {
    /**
     * Reads GitHub's release JSON into Release and Asset.
     */
    private static final Gson GSON = new Gson();

    private DlcPackReleaseUpdateService() {
    }

    public enum Side {
        CLIENT,
        SERVER
    }

    public interface ProgressListener {
        /** step is zero-based; overall runs from 0 to 1. Called from the downloading thread. */
        void update(int step, int steps, String fileName, long done, long total, float overall);
    }

    public static class CheckResult {
        public String currentBase;
        public String currentDlc;
        public String targetBase;
        public String targetDlc;
        public String modpackUrl;
        private Side side;
        /** Newest first. */
        private final List<Release> pending = new ArrayList<>();

        public boolean hasUpdate() {
            return !pending.isEmpty();
        }

        public boolean canDownload() {
            // side is set by check. A result built anywhere else has none, so it cannot download.
            return side != null && !assets(side).isEmpty();
        }

        /** The pending releases' notes, newest first, each under a heading with its version; null with none. */
        public String resolveCombinedChangelog(String lang) {
            StringBuilder text = new StringBuilder();
            for (Release release : pending) {
                text.append("## ").append(release.base).append('+').append(release.dlc).append("\n\n")
                        .append(release.body == null ? "" : release.body.trim()).append("\n\n");
            }
            // trim drops the blank lines after the last body.
            return pending.isEmpty() ? null : text.toString().trim();
        }

        /**
         * The side's packages, the oldest release's first, the order they apply in. Each is saved
         * under its release's version before its name, as releases often name their assets alike.
         */
        private List<Asset> assets(Side side) {
            List<Asset> assets = new ArrayList<>();
            // pending is newest first, so walking it backwards yields the oldest release's
            // packages first.
            for (int i = pending.size() - 1; i >= 0; i--) {
                Release release = pending.get(i);
                for (Asset asset : release.assets == null ? List.<Asset>of() : release.assets) {
                    if (isFor(asset.name, side)) {
                        // Release 1.2.0+3 with asset "pack-client.zip" is saved as
                        // "1.2.0+3-pack-client.zip". This is set again on each call.
                        asset.file = release.base + "+" + release.dlc + "-" + asset.name;
                        assets.add(asset);
                    }
                }
            }
            return assets;
        }
    }

    public static class DownloadResult {
        public final boolean success;
        public final boolean canceled;
        public final String message;

        private DownloadResult(boolean success, boolean canceled, String message) {
            this.success = success;
            this.canceled = canceled;
            this.message = message;
        }
    }

    // Gson reads GitHub's release list into these, by GitHub's field names.
    private static final class Release {
        String tag_name;
        String body;
        List<Asset> assets;
        /**
         * Gson skips transient fields, so these come only from the parsed tag, never from GitHub's
         * JSON.
         */
        transient String base;
        transient String dlc;
    }

    private static final class Asset {
        /**
         * Gson fills name and browser_download_url; file is set by assets() before a download.
         */
        String name;
        String browser_download_url;
        transient String file;
    }

    /** Against the installed version (version.dc; missing parts count as 1.0.0). */
    public static CheckResult checkForClient() throws IOException {
        DlcUpdateVersion current = DlcUpdateVersion.load(DlcPathConfig.getDlcRoot());
        // With no version.dc, both parts are null and count as the default in check.
        return check(Side.CLIENT, current == null ? null : current.getBase(), current == null ? null : current.getDlc());
    }

    /** Against the server's version, from its /api/version. */
    public static CheckResult checkForServer(DlcServerEntry entry) throws IOException {
        JsonObject version = entry.call("/api/version", null);
        // A key missing from the server's answer reads null and counts as the default.
        return check(Side.SERVER, JsonCaseUtil.getStringIgnoreCase(version, "base"), JsonCaseUtil.getStringIgnoreCase(version, "dlc"));
    }

    /** When no release matches the current version, nothing is pending. */
    private static CheckResult check(Side side, String base, String dlc) throws IOException {
        CheckResult result = new CheckResult();
        result.side = side;
        // orDefault fills missing parts, so the comparison with parsed tags below matches labels
        // of the same form.
        result.currentBase = DlcUpdateVersion.orDefault(base);
        result.currentDlc = DlcUpdateVersion.orDefault(dlc);
        result.modpackUrl = DlcPathConfig.getModpackUrl();
        String repo = DlcPathConfig.getUpdateGithubRepo().trim();
        // With no repository set, no request is made and nothing is pending.
        if (repo.isEmpty()) {
            return result;
        }
        Release[] releases;
        try {
            // The property is read at every check, so it can be changed while the game runs.
            String api = System.getProperty("dlc_manager.githubApi", "https://api.github.com");
            // Only the first page of up to 100 releases is read. A current version not among them
            // leaves nothing pending.
            releases = GSON.fromJson(DlcServerEntry.send(HttpRequest.newBuilder(URI.create(api + "/repos/" + repo + "/releases?per_page=100"))
                    .timeout(Duration.ofSeconds(DlcPathConfig.getTaskTimeoutSeconds()))
                    .header("Accept", "application/vnd.github+json")), Release[].class);
        } catch (RuntimeException e) {
            // Gson's parse errors, for an answer that is not an array of releases, are reported as
            // IOException like a failed call.
            throw new IOException("Bad release list for " + repo, e);
        }
        List<Release> listed = new ArrayList<>();
        // fromJson gives null for an empty or "null" body, which counts as no releases.
        for (Release release : releases == null ? new Release[0] : releases) {
            DlcServerVersionUtil.VersionPair version = DlcServerVersionUtil.parse(release.tag_name);
            // A tag that does not parse as a version is skipped: it is neither pending nor a stop.
            if (version == null) {
                continue;
            }
            // Only a match makes anything pending. Without one, listed is dropped, and releases
            // older than the match are never read.
            if (version.base.equals(result.currentBase) && version.dlc.equals(result.currentDlc)) {
                result.pending.addAll(listed);
                break;
            }
            release.base = version.base;
            release.dlc = version.dlc;
            listed.add(release);
        }
        if (result.hasUpdate()) {
            // pending is newest first, so the first entry is the newest release, and that is the
            // target.
            result.targetBase = result.pending.get(0).base;
            result.targetDlc = result.pending.get(0).dlc;
        }
        return result;
    }

    /** Into the update folder, where the next DLC update check finds them. */
    public static DownloadResult downloadClientPackages(CheckResult result, ProgressListener progress, BooleanSupplier cancel) {
        Path dir = DlcUpdateService.getUpdateDir();
        // Messages are short codes such as missing_dlc_root, no_package or canceled, not readable
        // sentences.
        return dir == null ? new DownloadResult(false, false, "missing_dlc_root")
                : download(result, Side.CLIENT, dir, progress, cancel, file -> {
                });
    }

    /**
     * Downloads here, then sends each package to the server (/api/file/upload into its .tmp, then
     * /api/update/import), all within the timeout.
     */
    public static DownloadResult downloadServerPackages(CheckResult result, DlcServerEntry entry, long timeoutMillis,
                                                       ProgressListener progress, BooleanSupplier cancel) {
        // One deadline covers all packages. Each upload and import gets only the time still left.
        long deadline = System.currentTimeMillis() + timeoutMillis;
        // With no DLC root, the packages are staged under the game directory.
        Path base = DlcPathConfig.getDlcRoot() == null ? DlcPaths.gameDir() : DlcPathConfig.getDlcRoot();
        return download(result, Side.SERVER, DlcTmpPaths.resolve(base, "pack-release"), progress, cancel, file -> {
            JsonObject target = new JsonObject();
            // The path is relative to the server's game directory. The same object goes to the
            // import call.
            target.addProperty("path", ".tmp/pack-release/" + file.getFileName());
            try {
                entry.upload(target.get("path").getAsString(), file, left(deadline));
                // success is read case-insensitively; a missing key counts as a failed import.
                boolean imported = JsonCaseUtil.getBooleanIgnoreCase(entry.call("/api/update/import", target, left(deadline)), "success", false);
                if (!imported) {
                    throw new IOException("import_failed: " + file.getFileName());
                }
            } finally {
                // The local copy is deleted whether or not the send succeeded, so staging never
                // keeps a package.
                Files.deleteIfExists(file);
            }
        });
    }

    private static long left(long deadline) throws IOException {
        long left = deadline - System.currentTimeMillis();
        // An expired deadline fails before the next call starts, not during it.
        if (left <= 0) {
            throw new IOException("timed_out");
        }
        return left;
    }

    /**
     * Unlike Consumer, this may throw IOException, which ends the loop in download.
     */
    private interface Delivery {
        void accept(Path file) throws IOException;
    }

    private static DownloadResult download(CheckResult result, Side side, Path dir, ProgressListener progress,
                                           BooleanSupplier cancel, Delivery delivery) {
        // A null result, or one with no assets for the side, gives no_package without touching the
        // folder.
        List<Asset> assets = result == null ? List.of() : result.assets(side);
        if (assets.isEmpty()) {
            return new DownloadResult(false, false, "no_package");
        }
        try {
            for (int i = 0; i < assets.size(); i++) {
                // An effectively final copy of i, for the progress lambda.
                int step = i;
                Asset asset = assets.get(i);
                delivery.accept(DlcDownloadService.download(asset.browser_download_url, dir, asset.file, (done, total) -> {
                    if (progress != null) {
                        // With 3 packages and the second half done, overall is (1 + 0.5) / 3 =
                        // 0.5. A file whose total is unknown counts as 0 until it completes.
                        progress.update(step, assets.size(), asset.name, done, total,
                                (step + (total > 0 ? (float) done / total : 0f)) / assets.size());
                    }
                }, cancel));
            }
            return new DownloadResult(true, false, "");
        } catch (DlcDownloadService.DownloadCanceledException e) {
            // Packages delivered before a cancel or failure are not undone.
            return new DownloadResult(false, true, "canceled");
        } catch (IOException | RuntimeException e) {
            // getMessage can be null for some exceptions, so message may be null here.
            return new DownloadResult(false, false, e.getMessage());
        }
    }

    static boolean isFor(String assetName, Side side) {
        // A null name becomes "" and fails the .zip test. The match ignores case.
        String name = assetName == null ? "" : assetName.toLowerCase(Locale.ROOT);
        if (!name.endsWith(".zip")) {
            return false;
        }
        // "pack-client.zip" is client only, "pack-server.zip" is server only, and "pack.zip" is
        // for both. A name holding both words counts as client only.
        return name.contains("client") ? side == Side.CLIENT : !name.contains("server") || side == Side.SERVER;
    }

    /**
     * Records the target version for the side in the client's version.dc, as skip_release_client
     * or skip_release_server; isSkipped reads it back.
     */
    public static void skipPromptForUpdate(CheckResult result, Side side) {
        Path root = DlcPathConfig.getDlcRoot();
        if (root != null && result != null && result.hasUpdate()) {
            // For example, skip_release_client = "1.2.0+3". Only a result with a target records
            // anything.
            DlcUpdateService.writeVersion(root, skipKey(side), result.targetBase + "+" + result.targetDlc);
        }
    }

    /** True when the user skipped this result's target for the side: the automatic prompt stays away. */
    public static boolean isSkipped(CheckResult result, Side side) {
        JsonObject version = DcConfigIO.read(DlcUpdateVersion.file(DlcPathConfig.getDlcRoot()), DcConfigIO.Layout.GENERIC);
        // Only an exact match with the current target counts. A newer release changes the target,
        // and the prompt returns.
        return result != null && result.hasUpdate()
                && (result.targetBase + "+" + result.targetDlc).equals(JsonCaseUtil.getStringIgnoreCase(version, skipKey(side)));
    }

    private static String skipKey(Side side) {
        return "skip_release_" + side.name().toLowerCase(Locale.ROOT);
    }
}
