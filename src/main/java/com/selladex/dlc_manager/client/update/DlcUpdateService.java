package com.selladex.dlc_manager.client.update;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.selladex.dlc_manager.core.DcConfigIO;
import com.selladex.dlc_manager.core.DlcApplier;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.core.DlcTmpPaths;
import com.selladex.dlc_manager.core.Json5Util;
import com.selladex.dlc_manager.core.JsonCaseUtil;
import net.neoforged.fml.loading.FMLEnvironment;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Finds, applies and rolls back the update packages in <dlcRoot>/update. The API runs it on a
 * dedicated server too, so it touches no client-only class. Versions are "base+dlc" labels.
 * Before an applied package changes a path, the path is copied to <dlcRoot>/.tmp/update/<n>/
 * (n = the package's index in the history, kept beside it in history.json), so rollbackTo can
 * put it back.
 */
public final class DlcUpdateService {
    /**
     * Without HTML escaping, characters such as < and = stay readable in history.json and
     * changed.json.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private DlcUpdateService() {
    }

    public interface ProgressListener {
        /** Readable text and a fraction from 0 to 1; called from the applying thread. */
        void update(String text, float progress);
    }

    public static UpdateCheckResult checkForUpdates() {
        return checkForUpdates(false);
    }

    /**
     * Every check reads the update folder afresh, so a rescan (after a download) needs nothing
     * more.
     */
    public static UpdateCheckResult checkForUpdates(boolean rescan) {
        DlcUpdateVersion current = DlcUpdateVersion.load(DlcPathConfig.getDlcRoot());
        String from = current == null ? label(null, null) : label(current.getBase(), current.getDlc());
        // stopAt null: the chain runs until no package leaves the version reached.
        return new UpdateCheckResult(current, chain(listPackages(), from, null));
    }

    /**
     * The chain from the old pair to the new one; when strict and it does not get there, empty.
     */
    public static List<DlcUpdatePackage> resolveUpdateChainTo(String baseOld, String dlcOld, String baseNew, String dlcNew, boolean strict) {
        String target = label(baseNew, dlcNew);
        List<DlcUpdatePackage> chain = chain(listPackages(), label(baseOld, dlcOld), target);
        // Reached only when the last package's to label equals the target. A chain stopping short
        // is dropped when strict.
        boolean reached = !chain.isEmpty() && target.equals(versions(chain.get(chain.size() - 1))[1]);
        return reached || !strict ? chain : List.of();
    }

    /**
     * <dlcRoot>/update, created when missing since downloads land in it directly; null with no DLC
     * root.
     */
    public static Path getUpdateDir() {
        Path root = DlcPathConfig.getDlcRoot();
        if (root == null) {
            return null;
        }
        Path dir = root.resolve("update");
        try {
            // A failure is ignored. Listing the folder then fails too and yields no packages.
            Files.createDirectories(dir);
        } catch (IOException ignored) {
        }
        return dir;
    }

    /**
     * Copies a package file (zip or manifest) into the update folder; a file already in it stays.
     * False when no manifest can be read from it.
     */
    public static boolean importUpdatePackage(Path source) {
        Path dir = getUpdateDir();
        // The manifest is read first, so a file without one is never copied in.
        if (source == null || dir == null || !Files.isRegularFile(source) || readPackage(source) == null) {
            return false;
        }
        Path file = source.toAbsolutePath().normalize();
        try {
            // A file already inside the folder is not copied onto itself.
            if (!file.startsWith(dir)) {
                // A file of the same name already in the folder is replaced.
                Files.copy(file, dir.resolve(file.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static UpdateApplyResult applyUpdates(List<DlcUpdatePackage> updates, boolean forceMissing) {
        return applyUpdates(updates, forceMissing, null);
    }

    /**
     * First a dry run over every package: a path leaving its folder fails the whole apply, and
     * missing paths stop it unless forceMissing (then the operations needing them are skipped).
     * Then each package is applied in order, writing version.dc and its history entry. A package
     * failing halfway is undone from its copies; the ones before it stay applied.
     */
    public static synchronized UpdateApplyResult applyUpdates(List<DlcUpdatePackage> updates, boolean forceMissing, ProgressListener progress) {
        Path root = DlcPathConfig.getDlcRoot();
        // Null entries are dropped; the rest keep their order.
        List<DlcUpdatePackage> packages = updates == null ? List.of() : updates.stream().filter(Objects::nonNull).toList();
        if (root == null || packages.isEmpty()) {
            return UpdateApplyResult.failed(root == null ? "Missing DLC root." : "No updates to apply.");
        }
        // Zips opened for payloads stay open for both passes and are closed in the finally block.
        List<FileSystem> zips = new ArrayList<>();
        try {
            List<Path> payloads = new ArrayList<>();
            for (DlcUpdatePackage pkg : packages) {
                payloads.add(openPayload(pkg.getSource(), zips));
            }
            report(progress, "Checking files", 0f);
            // The dry run goes over all packages in order, so a path an earlier package adds
            // counts as present for a later one.
            Run check = new Run(root, null);
            for (int i = 0; i < packages.size(); i++) {
                check.runPackage(packages.get(i), payloads.get(i));
            }
            // With forceMissing, the apply goes on, and need() skips each operation whose path is
            // missing.
            if (!check.missing.isEmpty() && !forceMissing) {
                return new UpdateApplyResult(false, true, "Missing files.", check.missing, false, false);
            }
            List<DlcUpdateMeta> all = readHistory(root);
            // Rolled-back entries are always a suffix, since rollback marks from the newest down.
            // Dropping them leaves the active prefix, and their copy folders at the same indexes
            // are deleted.
            List<DlcUpdateMeta> history = new ArrayList<>(all.stream().filter(m -> !m.rolledBack).toList());
            for (int i = history.size(); i < all.size(); i++) {
                DlcApplier.deleteRecursiveIfExists(historyDir(root).resolve(String.valueOf(i)));
            }
            boolean requiredAdd = false;
            boolean remoteAdd = false;
            for (int i = 0; i < packages.size(); i++) {
                DlcUpdatePackage pkg = packages.get(i);
                report(progress, "Applying " + pkg.getName() + " (" + (i + 1) + "/" + packages.size() + ")", (float) i / packages.size());
                // The copy folder's index is the position this package's entry will take in the
                // history.
                Path snap = historyDir(root).resolve(String.valueOf(history.size()));
                // Clears what a previous failed attempt left at this index.
                DlcApplier.deleteRecursiveIfExists(snap);
                Run run = new Run(root, snap);
                try {
                    run.runPackage(pkg, payloads.get(i));
                    // changed.json is written after success too, so a later rollback knows what to
                    // put back.
                    run.saveChanged();
                } catch (IOException | RuntimeException e) {
                    // Written before restoring, since restore reads the list of changed paths from
                    // it.
                    run.saveChanged();
                    restore(snap);
                    // Packages applied earlier in this call keep their version and history
                    // entries.
                    return UpdateApplyResult.failed("Failed to apply " + pkg.getName() + ": " + e.getMessage());
                }
                String[] v = versions(pkg);
                String[] pair = split(v[1]);
                // A fresh apply removes rollback_from, so the rollback marker ends.
                writeVersion(root, "base", pair[0], "dlc", pair[1], "rollback_from", null);
                DlcUpdateMeta meta = new DlcUpdateMeta();
                meta.name = pkg.getName();
                meta.from = v[0];
                meta.to = v[1];
                meta.time = System.currentTimeMillis();
                history.add(meta);
                // History is written after each package, so a later failure keeps the entries of
                // those applied before it.
                writeHistory(root, history);
                requiredAdd |= run.requiredAdd;
                remoteAdd |= run.remoteAdd;
            }
            report(progress, "Update complete", 1f);
            return new UpdateApplyResult(true, false, "", List.of(), requiredAdd, remoteAdd);
        } catch (IOException | RuntimeException e) {
            return UpdateApplyResult.failed(e.getMessage());
        } finally {
            for (FileSystem zip : zips) {
                try {
                    zip.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * target is the from label of an applied update: that update and all later ones are undone,
     * newest first, and version.dc gets rollback_from = the version left.
     */
    public static synchronized UpdateRollbackResult rollbackTo(String target) {
        Path root = DlcPathConfig.getDlcRoot();
        String version = target == null ? "" : target.trim();
        if (root == null) {
            return new UpdateRollbackResult(false, "Missing DLC root.", "");
        }
        List<DlcUpdateMeta> history = readHistory(root);
        // The active entries are the first `active` ones in the history.
        int active = (int) history.stream().filter(m -> !m.rolledBack).count();
        int stop = active - 1;
        // Searches from the newest active entry back. With A→B, B→C and C→D, target B gives stop
        // 1, so C→D and then B→C are undone.
        while (stop >= 0 && !version.equals(history.get(stop).from)) {
            stop--;
        }
        if (stop < 0) {
            return new UpdateRollbackResult(false, "Unknown rollback target: " + version, "");
        }
        DlcUpdateVersion current = DlcUpdateVersion.load(root);
        // The version before the rollback, stored as rollback_from.
        String left = current == null ? label(null, null) : label(current.getBase(), current.getDlc());
        String error = null;
        int undone = active;
        while (undone > stop && error == null) {
            try {
                // The copy folder's index equals the entry's index in the history.
                restore(historyDir(root).resolve(String.valueOf(undone - 1)));
                // An entry is marked only after its restore succeeded.
                history.get(--undone).rolledBack = true;
            } catch (IOException e) {
                // Stops at the first failure. Updates already undone stay undone and are recorded
                // below.
                error = "Failed to roll back " + history.get(undone - 1).name + ": " + e.getMessage();
            }
        }
        // Nothing was undone, so version.dc and the history stay as they were.
        if (undone == active) {
            return new UpdateRollbackResult(false, error, "");
        }
        // The from label of the oldest entry undone, which is the version now in place. After a
        // partial failure, this is where it stopped.
        String reached = history.get(undone).from;
        String[] pair = split(reached);
        // version.dc is written before the history, so a failed history write still leaves the new
        // version recorded, with the error returned.
        writeVersion(root, "base", pair[0], "dlc", pair[1], "rollback_from", left);
        try {
            writeHistory(root, history);
        } catch (IOException e) {
            error = e.getMessage();
        }
        return new UpdateRollbackResult(error == null, error == null ? "" : error, reached);
    }

    /**
     * The active updates, oldest first (rolled-back ones left out).
     */
    public static List<DlcUpdateMeta> listUpdateHistory() {
        Path root = DlcPathConfig.getDlcRoot();
        return root == null ? List.of() : readHistory(root).stream().filter(m -> !m.rolledBack).toList();
    }

    /**
     * The history as it stood at rollbackFrom: up to the update that reached it.
     */
    public static List<DlcUpdateMeta> listUpdateHistoryFrom(String rollbackFrom) {
        Path root = DlcPathConfig.getDlcRoot();
        List<DlcUpdateMeta> all = root == null ? List.of() : readHistory(root);
        String from = rollbackFrom == null ? "" : rollbackFrom.trim();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (from.equals(all.get(i).to)) {
                // A view of the list up to the last entry that reached rollbackFrom, rolled-back
                // entries included. With A→B, B→C and C→D and rollbackFrom D, all three are
                // returned.
                return all.subList(0, i + 1);
            }
        }
        // An unknown or blank label gives the whole history.
        return all;
    }

    public static boolean isRollbackMarkerActive(String rollbackFrom, String base, String dlc) {
        // Active only while rollback_from is set and differs from the current version.
        return rollbackFrom != null && !rollbackFrom.isBlank() && !rollbackFrom.trim().equals(label(base, dlc));
    }

    /**
     * Records the chain's final version as skip_prompt in version.dc, for the automatic prompt to
     * compare; manual checks ignore it.
     */
    public static void skipPromptForUpdate(UpdateCheckResult result) {
        Path root = DlcPathConfig.getDlcRoot();
        List<DlcUpdatePackage> updates = result == null ? List.of() : result.getUpdates();
        if (root != null && !updates.isEmpty()) {
            writeVersion(root, "skip_prompt", versions(updates.get(updates.size() - 1))[1]);
        }
    }

    /**
     * Packages for this side (platform universal, or client/server as FMLEnvironment says), by
     * name.
     */
    private static List<DlcUpdatePackage> listPackages() {
        Path dir = getUpdateDir();
        List<DlcUpdatePackage> packages = new ArrayList<>();
        if (dir == null) {
            return packages;
        }
        // The side comes from the running distribution, so a dedicated server sees only server and
        // universal packages.
        String side = FMLEnvironment.dist.isDedicatedServer() ? "server" : "client";
        try (Stream<Path> stream = Files.list(dir)) {
            // Sorted by path name, which is the order chain() tries packages in.
            for (Path path : stream.sorted().toList()) {
                DlcUpdatePackage pkg = readPackage(path);
                // An unreadable entry gets platform "" and is skipped. The platform match is
                // case-sensitive.
                String platform = pkg == null ? "" : pkg.getManifest().getVersion().getPlatform();
                if (platform.equals("universal") || platform.equals(side)) {
                    packages.add(pkg);
                }
            }
        } catch (IOException ignored) {
        }
        return packages;
    }

    /**
     * Null when no manifest can be read.
     */
    private static DlcUpdatePackage readPackage(Path path) {
        String name = path.getFileName().toString();
        DlcUpdateManifest manifest = null;
        if (Files.isDirectory(path)) {
            manifest = manifestIn(path);
        } else if (name.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            // The zip is opened only to read the manifest, and closed at once.
            try (FileSystem zip = FileSystems.newFileSystem(path)) {
                manifest = manifestIn(zip.getPath("/"));
            } catch (IOException | RuntimeException ignored) {
            }
        } else if (Json5Util.isJsonLikeName(name) && !Json5Util.shouldSkipLegacy(path)) {
            manifest = DlcUpdateManifest.load(path);
        }
        return manifest == null ? null : new DlcUpdatePackage(name, path, manifest);
    }

    private static DlcUpdateManifest manifestIn(Path dir) {
        DlcUpdateManifest manifest = DlcUpdateManifest.load(dir.resolve("update.dc"));
        // update.dc is preferred; update.json is read only when update.dc gives no manifest.
        return manifest != null ? manifest : DlcUpdateManifest.load(dir.resolve("update.json"));
    }

    /**
     * The folder holding the package's payload (the root of an opened zip), or null for a loose
     * manifest.
     */
    private static Path openPayload(Path source, List<FileSystem> zips) throws IOException {
        if (source == null || Files.isDirectory(source)) {
            return source;
        }
        if (!source.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip")) {
            // A loose manifest has no payload. Its add operations then report their sources as
            // missing.
            return null;
        }
        // Left open on purpose; the caller closes it through zips.
        FileSystem zip = FileSystems.newFileSystem(source);
        zips.add(zip);
        return zip.getPath("/");
    }

    /**
     * Follows the packages from a version: each step takes the first package (by name) leaving
     * the current version for one not passed yet, until none is left or stopAt is reached.
     */
    private static List<DlcUpdatePackage> chain(List<DlcUpdatePackage> packages, String from, String stopAt) {
        List<DlcUpdatePackage> chain = new ArrayList<>();
        // seen stops cycles: with A→B and B→A, the second is never taken, and no later package may
        // return to a version already passed.
        Set<String> seen = new HashSet<>(Set.of(from));
        String at = from;
        while (!at.equals(stopAt)) {
            DlcUpdatePackage next = null;
            for (DlcUpdatePackage pkg : packages) {
                String[] v = versions(pkg);
                // When several packages leave the same version, the first by name wins.
                if (v[0].equals(at) && !seen.contains(v[1])) {
                    next = pkg;
                    break;
                }
            }
            if (next == null) {
                break;
            }
            chain.add(next);
            at = versions(next)[1];
            seen.add(at);
        }
        return chain;
    }

    /**
     * The from and to labels of a package; a blank new part keeps the old one.
     */
    static String[] versions(DlcUpdatePackage pkg) {
        DlcUpdateManifest.VersionInfo v = pkg == null || pkg.getManifest() == null ? null : pkg.getManifest().getVersion();
        if (v == null) {
            // Both labels "", which never equal a real label holding '+', so such a package is
            // never chained.
            return new String[] {"", ""};
        }
        // Base 1.0.0, dlcOld 2, a blank baseNew and dlcNew 3 give "1.0.0+2" → "1.0.0+3".
        return new String[] {label(v.getBase(), v.getDlcOld()),
                label(blank(v.getBaseNew()) ? v.getBase() : v.getBaseNew(), blank(v.getDlcNew()) ? v.getDlcOld() : v.getDlcNew())};
    }

    private static String label(String base, String dlc) {
        return DlcUpdateVersion.orDefault(base) + "+" + DlcUpdateVersion.orDefault(dlc);
    }

    static String[] split(String label) {
        int plus = label.indexOf('+');
        // Splits at the first '+': "1.2" gives ["1.2", DEFAULT], and "1.0.0+2+x" gives ["1.0.0",
        // "2+x"].
        return plus < 0 ? new String[] {label, DlcUpdateVersion.DEFAULT} : new String[] {label.substring(0, plus), label.substring(plus + 1)};
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    private static void report(ProgressListener progress, String text, float value) {
        if (progress != null) {
            progress.update(text, value);
        }
    }

    /**
     * Sets the given key/value pairs in version.dc, keeping its other keys; a null value removes
     * the key.
     */
    static void writeVersion(Path root, String... pairs) {
        Path file = DlcUpdateVersion.file(root);
        JsonObject obj = DcConfigIO.read(file, DcConfigIO.Layout.GENERIC);
        obj = obj == null ? new JsonObject() : obj;
        // pairs must have an even length; a key without a value throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) {
            put(obj, pairs[i], pairs[i + 1] == null ? JsonNull.INSTANCE : new JsonPrimitive(pairs[i + 1]));
        }
        DcConfigIO.write(file, obj);
    }

    // Replaces a key that differs only in case; JSON null removes the key.
    private static void put(JsonObject obj, String key, JsonElement value) {
        // Case-insensitive removal, so "Base" and "base" never both survive.
        obj.entrySet().removeIf(entry -> entry.getKey().equalsIgnoreCase(key));
        if (value != null && !value.isJsonNull()) {
            obj.add(key, value);
        }
    }

    private static Path historyDir(Path root) {
        return DlcTmpPaths.resolve(root, "update");
    }

    private static List<DlcUpdateMeta> readHistory(Path root) {
        try {
            DlcUpdateMeta[] read = GSON.fromJson(Files.readString(historyDir(root).resolve("history.json")), DlcUpdateMeta[].class);
            // A missing or unreadable history reads as an empty mutable list, so callers may add
            // to it.
            return read == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(read));
        } catch (IOException | RuntimeException e) {
            return new ArrayList<>();
        }
    }

    private static void writeHistory(Path root, List<DlcUpdateMeta> history) throws IOException {
        Files.createDirectories(historyDir(root));
        // The whole file is rewritten each time.
        Files.writeString(historyDir(root).resolve("history.json"), GSON.toJson(history));
    }

    /**
     * Puts back what one package changed, newest change first: each path is deleted, then its
     * copy (if it existed before) returns.
     */
    private static void restore(Path snap) throws IOException {
        String[] changed = GSON.fromJson(Files.readString(snap.resolve("changed.json")), String[].class);
        Path game = DlcPaths.gameDir();
        // Newest change first. For a file changed and then its folder deleted, the folder's copy
        // returns first, then the file's older copy over it.
        for (int i = changed == null ? -1 : changed.length - 1; i >= 0; i--) {
            Path path = game.resolve(changed[i]).normalize();
            Path copy = snap.resolve(String.valueOf(i));
            DlcApplier.deleteRecursiveIfExists(path);
            // No copy means the path did not exist before the package, so deleting it is the
            // restore.
            if (Files.exists(copy)) {
                copy(copy, path, null, true);
            }
        }
    }

    /**
     * raw against base; blank, absolute or leaving base is refused.
     */
    private static Path inside(Path base, String raw) throws IOException {
        // Backslashes become slashes, so "mods\\a.jar" resolves the same on every OS.
        Path relative = DlcPaths.parsePathLenient(raw == null ? null : raw.replace('\\', '/'));
        Path path = relative == null || relative.isAbsolute() ? null : base.resolve(relative.toString()).normalize();
        // Normalised before the test, so "a/../../b" leaves base and is refused. base itself is
        // refused, so no operation targets the whole folder.
        if (path == null || !path.startsWith(base) || path.equals(base)) {
            throw new IOException("Path not allowed: " + raw);
        }
        return path;
    }

    /**
     * Copies a file or folder (from a zip too). With a run, each file is copied into it before
     * being replaced; without overwrite, existing files stay.
     */
    private static void copy(Path source, Path target, Run run, boolean overwrite) throws IOException {
        if (Files.isDirectory(source)) {
            Files.createDirectories(target);
            try (Stream<Path> children = Files.list(source)) {
                for (Path child : children.toList()) {
                    // Names pass as strings, since a Path from a zip cannot resolve into a
                    // default-filesystem Path.
                    copy(child, target.resolve(child.getFileName().toString()), run, overwrite);
                }
            }
        } else if (overwrite || !Files.exists(target)) {
            if (run != null) {
                // Saved before the overwrite, so the copy holds the file as it was.
                run.save(target);
            }
            Files.createDirectories(target.getParent());
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Replaces the occurrences of find that which selects (0-based indexes, last or all); null
     * when find does not occur.
     */
    private static String replace(String text, String find, String replacement, DlcUpdateManifest.WhichSpec which) {
        List<Integer> found = new ArrayList<>();
        // A blank find matches nothing. The search resumes after each match, so "aa" in "aaa" is
        // found once, at 0.
        for (int at = blank(find) ? -1 : text.indexOf(find); at >= 0; at = text.indexOf(find, at + find.length())) {
            found.add(at);
        }
        if (found.isEmpty()) {
            return null;
        }
        StringBuilder out = new StringBuilder(text);
        // Replaced from the last match to the first, so earlier offsets stay valid when the
        // replacement's length differs.
        for (int n = found.size() - 1; n >= 0; n--) {
            // With three matches, indexes [0, 2] replace the first and third, and last replaces
            // the third.
            if (which.isAll() || which.isLast() && n == found.size() - 1 || which.getIndexes().contains(n)) {
                out.replace(found.get(n), found.get(n) + find.length(), replacement);
            }
        }
        return out.toString();
    }

    /**
     * One pass over packages' operations. Without a copy folder (snap) it is the dry run: it only
     * resolves paths, collects the missing ones and tracks what earlier operations would create or
     * remove.
     */
    private static final class Run {
        private final Path game = DlcPaths.gameDir();
        private final Path root;
        private final Path snap;
        private final List<String> missing = new ArrayList<>();
        /**
         * Dry run only: whether each path will exist after the earlier operations.
         */
        private final Map<Path, Boolean> planned = new HashMap<>();
        private final List<String> changed = new ArrayList<>();
        /**
         * Each path is copied at most once per package, so its copy is the state before the
         * package.
         */
        private final Set<Path> saved = new HashSet<>();
        private boolean requiredAdd;
        private boolean remoteAdd;

        Run(Path root, Path snap) {
            this.root = root;
            this.snap = snap;
        }

        void runPackage(DlcUpdatePackage pkg, Path payload) throws IOException {
            DlcUpdateManifest.FileOps ops = pkg.getManifest().getFileOps();
            for (String raw : ops.getDel()) {
                Path path = inside(game, raw);
                // In the dry run, change records the path as gone and answers false, so nothing is
                // deleted.
                if (need(path, raw) && change(path, false, true)) {
                    DlcApplier.deleteRecursiveIfExists(path);
                }
            }
            for (DlcUpdateManifest.AddEntry add : ops.getAdd().values()) {
                String key = add.getSourcePath();
                String applied = add.getAppliedTarget();
                // A loose manifest has a null payload, so need below lists the source as missing.
                Path source = payload == null ? null : inside(payload, key);
                // With no applied target, the source key is also the target path under the game
                // directory.
                Path target = inside(game, blank(applied) ? key : applied);
                if (!need(source, pkg.getName() + "/" + key)) {
                    continue;
                }
                // A file goes into a folder target under its own name; a folder's content goes
                // into the target itself.
                if (!add.isSourceDir() && !blank(applied) && DlcPaths.isAppliedTargetDirectory(applied, target, source)) {
                    // isAppliedTargetDirectory decides whether the target names a folder.
                    target = target.resolve(source.getFileName().toString());
                }
                DlcUpdateManifest.OverrideMode mode = add.getOverrideMode();
                boolean all = mode == DlcUpdateManifest.OverrideMode.ALL;
                // NONE skips an existing target. The target is saved whole when ALL, or when it is
                // missing, so restore deletes what the copy creates. Otherwise copy saves each
                // file it replaces.
                if (mode == DlcUpdateManifest.OverrideMode.NONE && exists(target) || !change(target, true, all || !Files.exists(target))) {
                    continue;
                }
                if (all) {
                    // ALL clears the target, so files absent from the source do not stay inside a
                    // folder.
                    DlcApplier.deleteRecursiveIfExists(target);
                }
                // FALSE keeps existing files and adds only missing ones.
                copy(source, target, this, mode != DlcUpdateManifest.OverrideMode.FALSE);
            }
            for (Map.Entry<String, String> move : ops.getMove().entrySet()) {
                Path from = inside(game, move.getKey());
                Path to = inside(game, move.getValue());
                if (DlcPaths.isAppliedTargetDirectory(move.getValue(), to, from)) {
                    to = to.resolve(from.getFileName().toString());
                }
                if (!need(from, move.getKey())) {
                    continue;
                }
                // change(to) runs unconditionally, so the dry run records both ends of the move.
                // In the dry run both answers are false and nothing moves.
                boolean real = change(to, true, true);
                if (change(from, false, true) && real) {
                    // An existing target is replaced by the moved path.
                    DlcApplier.deleteRecursiveIfExists(to);
                    Files.createDirectories(to.getParent());
                    Files.move(from, to);
                }
            }
            for (DlcUpdateManifest.ModifyEntry modify : ops.getModify()) {
                Path path = inside(game, modify.getTargetPath());
                // The dry run checks only that the target exists; the text is read only when
                // applying.
                if (!need(path, modify.getTargetPath()) || snap == null) {
                    continue;
                }
                String text = Files.readString(path);
                String out = replace(text, modify.getFind(), modify.getReplace(), modify.getWhich());
                if (out == null) {
                    // The last "key": "value" pair of find, for JSON laid out differently.
                    out = replace(text, modify.getNormalizedFind(), modify.getReplace(), modify.getWhich());
                }
                // Unchanged text is neither saved nor rewritten, so restore leaves the file alone.
                if (out != null && !out.equals(text)) {
                    save(path);
                    Files.writeString(path, out);
                }
            }
            DlcUpdateManifest.UpdateOps updates = pkg.getManifest().getUpdateOps();
            // info entries are written but set no flag.
            writeEntries("info", updates.getInfo());
            remoteAdd |= writeEntries("remote", updates.getRemote());
            requiredAdd |= writeEntries("required", updates.getRequired());
        }

        /**
         * Writes each entry's fields into <dlcRoot>/<kind>/<key>.dc; true when one was written.
         */
        private boolean writeEntries(String kind, Map<String, DlcUpdateManifest.UpdateEntry> entries) throws IOException {
            for (Map.Entry<String, DlcUpdateManifest.UpdateEntry> entry : entries.entrySet()) {
                String key = entry.getKey();
                // The key lies under <dlcRoot>/<kind>/, with ".dc" added unless it already ends
                // so, ignoring case.
                Path file = inside(root.resolve(kind), key.toLowerCase(Locale.ROOT).endsWith(".dc") ? key : key + ".dc");
                if (!change(file, true, true)) {
                    continue;
                }
                JsonObject obj = DcConfigIO.read(file, DcConfigIO.Layout.GENERIC);
                obj = obj == null ? new JsonObject() : obj;
                DlcUpdateManifest.UpdateEntry update = entry.getValue();
                Map<String, JsonElement> fields = new LinkedHashMap<>(update.getFields());
                if (!blank(update.getCurseforge())) {
                    fields.put("download.curseforge_projectid", new JsonPrimitive(update.getCurseforge()));
                }
                if (!blank(update.getModrinth())) {
                    fields.put("download.modrinth_projectid", new JsonPrimitive(update.getModrinth()));
                }
                for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
                    // A dotted name makes nested sections: "download.curseforge_projectid" sets
                    // curseforge_projectid in [download]. Sections are found ignoring case.
                    String[] parts = field.getKey().split("\\.");
                    JsonObject section = obj;
                    for (int i = 0; i < parts.length - 1; i++) {
                        JsonObject child = JsonCaseUtil.getObjectIgnoreCase(section, parts[i]);
                        if (child == null) {
                            child = new JsonObject();
                            put(section, parts[i], child);
                        }
                        section = child;
                    }
                    // A JSON null value removes the key instead of writing null.
                    put(section, parts[parts.length - 1], field.getValue());
                }
                DcConfigIO.write(file, obj);
            }
            // True only when applying with at least one entry; the dry run never reports
            // additions.
            return snap != null && !entries.isEmpty();
        }

        /**
         * Whether a path the operation needs is there; a missing one is listed as shown.
         */
        private boolean need(Path path, String shown) {
            // Each missing path is listed once, under its display text.
            if (path != null && exists(path)) {
                return true;
            }
            if (!missing.contains(shown)) {
                missing.add(shown);
            }
            return false;
        }

        // In the dry run, what earlier operations planned for the path or a folder above it wins.
        private boolean exists(Path path) {
            // Dry run only: the nearest planned path decides. Deleting "config" makes
            // "config/a.toml" absent for later operations.
            for (Path at = path; snap == null && at != null; at = at.getParent()) {
                Boolean state = planned.get(at);
                if (state != null) {
                    return state;
                }
            }
            return Files.exists(path);
        }

        /**
         * Dry run: records what the path will be and answers false. Otherwise copies the path
         * first (when asked) and answers true.
         */
        private boolean change(Path path, boolean existsAfter, boolean copyFirst) throws IOException {
            if (snap == null) {
                // A later plan for the same path replaces the earlier one.
                planned.put(path, existsAfter);
                return false;
            }
            if (copyFirst) {
                save(path);
            }
            return true;
        }

        private void save(Path path) throws IOException {
            // Only the first save of a path in this package counts.
            if (snap == null || !saved.add(path)) {
                return;
            }
            // A path that does not exist yet gets no copy. It is still listed, so restore deletes
            // it.
            if (Files.exists(path)) {
                // The copy is named by its index in changed, which is the size before the add
                // below.
                copy(path, snap.resolve(String.valueOf(changed.size())), null, true);
            }
            // Stored relative to the game directory; restore resolves it back against the same
            // directory.
            changed.add(game.relativize(path).toString());
        }

        void saveChanged() throws IOException {
            // Created even when nothing changed, so restore always finds changed.json.
            Files.createDirectories(snap);
            Files.writeString(snap.resolve("changed.json"), GSON.toJson(changed));
        }
    }

    public static final class UpdateCheckResult {
        private final DlcUpdateVersion current;
        private final List<DlcUpdatePackage> updates;

        private UpdateCheckResult(DlcUpdateVersion current, List<DlcUpdatePackage> updates) {
            this.current = current;
            this.updates = updates;
        }

        /** In chain order; never null. */
        public List<DlcUpdatePackage> getUpdates() {
            return updates;
        }

        public boolean hasUpdates() {
            return !updates.isEmpty();
        }

        /** Null when there is no version.dc. */
        public DlcUpdateVersion getCurrent() {
            return current;
        }
    }

    public static final class UpdateApplyResult {
        private final boolean success;
        private final boolean missing;
        private final String message;
        private final List<String> missingPaths;
        private final boolean requiredAdd;
        private final boolean remoteAdd;

        /**
         * missing with missingPaths is set only when the dry run stops on missing paths.
         */
        private UpdateApplyResult(boolean success, boolean missing, String message, List<String> missingPaths, boolean requiredAdd, boolean remoteAdd) {
            this.success = success;
            this.missing = missing;
            this.message = message;
            this.missingPaths = missingPaths;
            this.requiredAdd = requiredAdd;
            this.remoteAdd = remoteAdd;
        }

        private static UpdateApplyResult failed(String message) {
            return new UpdateApplyResult(false, false, message, List.of(), false, false);
        }

        public boolean isSuccess() {
            return success;
        }

        public boolean isMissing() {
            return missing;
        }

        public String getMessage() {
            return message;
        }

        public List<String> getMissingPaths() {
            return missingPaths;
        }

        public boolean hasRequiredAdd() {
            return requiredAdd;
        }

        public boolean hasRemoteAdd() {
            return remoteAdd;
        }
    }

    public static final class UpdateRollbackResult {
        private final boolean success;
        private final String message;
        /**
         * "" when the rollback failed.
         */
        private final String version;

        private UpdateRollbackResult(boolean success, String message, String version) {
            this.success = success;
            this.message = message;
            this.version = version;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }

        /** The "base+dlc" version reached. */
        public String getVersion() {
            return version;
        }
    }
}
