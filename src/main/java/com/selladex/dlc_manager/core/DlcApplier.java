/*
 * Enables and disables add-on content by copying its files into game folders, then later deleting
 * those copies or restoring what they replaced. It records, for each item, what was written so
 * that a later disable can undo it. apply walks the items and sends each one to applyItem or
 * applyConfigItem when enabled, or to removeItem or restoreConfigItem when disabled. Recorded
 * paths are stored relative to the game folder where possible by toGameRelativePath and turned
 * back into paths by resolveStoredPath. After saving state, apply may ask the running server and
 * client to reload their packs.
 */
package com.selladex.dlc_manager.core;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.repository.PackRepository;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class DlcApplier {
    /**
     * Written into a marker file that stands for a config target that did not exist before
     * enabling; isMissingMarker recognises such a file by this content, trimmed, or by a
     * ".missing" file name.
     */
    private static final String CONFIG_MISSING_MARKER = "__dlc_config_missing__";

    /**
     * Items are handled in list order and DlcConfig.save runs once at the end. An IOException
     * while copying does not stop the loop; that item just records no targets. With TRY_HOT_RELOAD
     * and no change that needs a restart, the running game is asked to reload its packs.
     */
    public static ApplyResult apply(List<DlcItem> items, ApplyMode mode) {
        List<String> messages = new ArrayList<>();
        // Set when any item whose enabled state actually changes is of a kind that a running game
        // cannot swap; it then blocks the hot reload at the end.
        boolean requiresRestart = false;

        for (DlcItem item : items) {
            // Null when the item was never recorded, which counts as disabled.
            DlcConfig.DlcState previous = DlcConfig.getState(item.getId());
            boolean wasEnabled = previous != null && previous.enabled;
            // Only a change of state counts, so re-applying an already enabled mod does not demand
            // a restart.
            if (item.isEnabled() != wasEnabled && requiresRestartOnToggle(item)) {
                requiresRestart = true;
            }
            if (item.isEnabled()) {
                if (!wasEnabled) {
                    messages.add("Enabled " + item.getName());
                }
                // Also runs for items that were already enabled, copying their files again;
                // wasEnabled only suppresses new backups, so backups keep the content from before
                // the first enable.
                List<Path> statePaths = applyItem(item, wasEnabled);
                // When nothing was copied, the earlier state is left as it was, so an item that
                // was enabled before keeps its recorded targets.
                if (!statePaths.isEmpty()) {
                    DlcConfig.DlcState state = new DlcConfig.DlcState();
                    state.enabled = true;
                    // For example, "<game>/config/x.toml" is stored as "config/x.toml";
                    // resolveStoredPath turns it back into a full path.
                    state.appliedTargets = statePaths.stream()
                            .map(DlcApplier::toGameRelativePath)
                            .toList();
                    DlcConfig.setState(item.getId(), state);
                }
            } else {
                if (wasEnabled) {
                    messages.add("Disabled " + item.getName());
                    RemovalResult removal = removeItem(item, previous);
                    messages.addAll(removal.messages());
                }
                // The item is recorded as disabled with no targets even if removal failed; such
                // failures show up only in the messages.
                DlcConfig.DlcState state = new DlcConfig.DlcState();
                state.enabled = false;
                state.appliedTargets = List.of();
                DlcConfig.setState(item.getId(), state);
            }
        }

        DlcConfig.save();
        // Short-circuits, so reloadPacks runs only when asked for and no restart is needed; true
        // means the reload requests were queued, not that they finished.
        boolean attemptedHotReload = mode == ApplyMode.TRY_HOT_RELOAD && !requiresRestart && reloadPacks();
        return new ApplyResult(messages, requiresRestart, attemptedHotReload);
    }

    /**
     * As the game's reload does: the server re-reads its data packs and reloads with the selected
     * ones plus those new to it; a client does the same with its resource packs and keeps that
     * selection in its options for the next start. Each runs on its own thread. Client classes
     * are reached only on the client. False when asking fails.
     */
    private static boolean reloadPacks() {
        try {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server != null) {
                // selectedWithNew runs inside execute, so the repository is re-read on the server
                // thread.
                server.execute(() -> server.reloadResources(selectedWithNew(server.getPackRepository())));
            }
            // In a single-player game both branches run, so server data packs and client resource
            // packs are reloaded by one call.
            if (FMLEnvironment.dist == Dist.CLIENT) {
                Minecraft minecraft = Minecraft.getInstance();
                minecraft.execute(() -> {
                    PackRepository repo = minecraft.getResourcePackRepository();
                    repo.setSelected(selectedWithNew(repo));
                    minecraft.options.updateResourcePacks(repo);
                    minecraft.reloadResourcePacks();
                });
            }
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /** Re-reads the repository's folder and returns its selection plus the packs new to it. */
    private static List<String> selectedWithNew(PackRepository repo) {
        // Copied before reload so the ids found afterwards can be compared with the old ones; for
        // example, known [a, b], available after reload [a, b, c], selected [a] gives [a, c].
        List<String> known = new ArrayList<>(repo.getAvailableIds());
        repo.reload();
        List<String> selected = new ArrayList<>(repo.getSelectedIds());
        repo.getAvailableIds().stream().filter(id -> !known.contains(id)).forEach(selected::add);
        return selected;
    }

    /**
     * Mods, TACZ packs and config-type items need a restart when toggled; resource packs, data
     * packs and other UNKNOWN items can be taken up by a reload.
     */
    private static boolean requiresRestartOnToggle(DlcItem item) {
        return item.getType() == DlcType.MOD
                || item.getType() == DlcType.TACZ_PACK
                || DlcConfigDlcSupport.isConfigType(item);
    }

    /**
     * Returns the paths that apply records; an early return gives an empty list, while an
     * IOException stops copying but still returns the targets finished before it.
     */
    private static List<Path> applyItem(DlcItem item, boolean wasEnabled) {
        List<Path> statePaths = new ArrayList<>();
        try {
            // UNKNOWN items carry their own target in appliedTargetRaw; every other type goes to
            // fixed folders further down.
            if (item.getType() == DlcType.UNKNOWN) {
                Path target = DlcPaths.resolveAppliedTarget(item.getAppliedTargetRaw());
                if (target == null) {
                    return statePaths;
                }
                List<Path> sources = item.getSourcePaths();
                if (sources.isEmpty()) {
                    return statePaths;
                }
                // Decides whether the target is a folder that sources are copied into by name, or
                // the exact path to write.
                boolean dirTarget = DlcPaths.isAppliedTargetDirectory(item.getAppliedTargetRaw(), target, sources.get(0));
                // Several sources can only go into a folder, so a file target with more than one
                // source is skipped.
                if (!dirTarget && sources.size() > 1) {
                    return statePaths;
                }
                if (DlcConfigDlcSupport.isConfigType(item)) {
                    return applyConfigItem(item, sources, target, dirTarget, wasEnabled);
                }
                if (dirTarget) {
                    Files.createDirectories(target);
                    for (Path source : sources) {
                        if (source == null) {
                            continue;
                        }
                        // Each source keeps its file name under the folder; for example, source
                        // "a/b.json" with target "config/x" gives "config/x/b.json".
                        Path resolved = target.resolve(source.getFileName().toString());
                        if (!wasEnabled && Files.exists(resolved)) {
                            backupExisting(resolved);
                        }
                        copyRecursive(source, resolved);
                        statePaths.add(resolved);
                    }
                    return statePaths;
                }
                // A file target is written directly over the given path, with only its parent
                // folder created.
                Path parent = target.getParent();
                if (parent != null) {
                    Files.createDirectories(parent);
                }
                Path source = sources.get(0);
                if (!wasEnabled && Files.exists(target)) {
                    backupExisting(target);
                }
                copyRecursive(source, target);
                statePaths.add(target);
                return statePaths;
            }

            // For these types only getSourcePath is copied and sourcePaths is not read; resource
            // and data packs go into every configured root, and each copy is recorded.
            List<Path> targetDirs = switch (item.getType()) {
                case MOD -> List.of(DlcPaths.modsDir());
                case RESOURCE_PACK -> DlcPathConfig.getResourcepackRoots();
                case DATA_PACK -> DlcPathConfig.getDatapackRoots();
                case TACZ_PACK -> List.of(DlcPaths.taczDir());
                // Any other type copies nothing, so apply keeps the item's earlier state.
                default -> List.of();
            };

            for (Path targetDir : targetDirs) {
                Files.createDirectories(targetDir);
                Path target = targetDir.resolve(item.getSourcePath().getFileName().toString());
                if (!wasEnabled && Files.exists(target)) {
                    backupExisting(target);
                }
                copyRecursive(item.getSourcePath(), target);
                statePaths.add(target);
            }
        } catch (IOException ignored) {
        }
        return statePaths;
    }

    /**
     * Unlike applyItem, this returns backup or marker paths rather than targets; restoreConfigItem
     * later pairs them with the targets it recomputes, by index.
     */
    private static List<Path> applyConfigItem(DlcItem item, List<Path> sources, Path targetRoot, boolean dirTarget, boolean wasEnabled) throws IOException {
        List<Path> statePaths = new ArrayList<>();
        if (dirTarget) {
            Files.createDirectories(targetRoot);
            for (Path source : sources) {
                if (source == null) {
                    continue;
                }
                Path target = targetRoot.resolve(source.getFileName().toString());
                // Only a first enable takes a fresh backup, so a re-apply keeps the content from
                // before the item was first enabled.
                Path statePath = backupConfigTarget(target, !wasEnabled);
                copyRecursive(source, target);
                statePaths.add(statePath);
            }
            return statePaths;
        }
        Path parent = targetRoot.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        Path source = sources.get(0);
        Path statePath = backupConfigTarget(targetRoot, !wasEnabled);
        copyRecursive(source, targetRoot);
        statePaths.add(statePath);
        return statePaths;
    }

    // Returns the backup copy of the target, or a marker file when the target did not exist yet.
    private static Path backupConfigTarget(Path target, boolean shouldCreate) throws IOException {
        Path backupPath = DlcConfigDlcSupport.backupPathForTarget(target);
        Path markerPath = DlcConfigDlcSupport.missingMarkerPath(backupPath);
        if (shouldCreate) {
            // Leftovers from an earlier enable are cleared first, so that only one of backup and
            // marker exists for the target.
            deleteRecursiveIfExists(backupPath);
            deleteRecursiveIfExists(markerPath);
            Files.createDirectories(DlcConfigDlcSupport.backupRoot());
            if (Files.exists(target)) {
                copyRecursive(target, backupPath);
                return backupPath;
            }
            Files.writeString(markerPath, CONFIG_MISSING_MARKER);
            return markerPath;
        }
        // On a re-apply nothing is written: the marker is returned if present, otherwise the
        // backup path, even if no backup exists.
        if (Files.exists(markerPath)) {
            return markerPath;
        }
        return backupPath;
    }

    private record RemovalResult(List<String> messages) {
    }

    private static RemovalResult removeItem(DlcItem item, DlcConfig.DlcState previous) {
        List<String> messages = new ArrayList<>();
        // With nothing recorded, no files are touched, though apply still records the item as
        // disabled.
        if (previous == null || previous.appliedTargets == null) {
            return new RemovalResult(messages);
        }
        if (DlcConfigDlcSupport.isConfigType(item)) {
            return restoreConfigItem(item, previous);
        }
        List<String> failedPaths = new ArrayList<>();
        for (String pathString : previous.appliedTargets) {
            Path target = resolveStoredPath(pathString);
            try {
                // Each recorded target is tried even after a failure, and the failures are
                // gathered into one message.
                deleteRecursive(target);
            } catch (IOException ignored) {
                if (target != null) {
                    failedPaths.add(toGameRelativePath(target));
                }
            }
        }
        if (!failedPaths.isEmpty()) {
            messages.add("Failed to remove some files for " + item.getName() + ": " + String.join(", ", failedPaths));
        }
        return new RemovalResult(messages);
    }

    /**
     * Targets are recomputed from the item and paired with stored paths by index. This assumes the
     * source order is the same as when the item was enabled. A missing or blank stored entry falls
     * back to the default backup and marker paths. Targets that could not be restored are named
     * in one message, and their backups are kept.
     */
    private static RemovalResult restoreConfigItem(DlcItem item, DlcConfig.DlcState previous) {
        List<String> failedPaths = new ArrayList<>();
        List<Path> targets = resolveConfigTargets(item);
        List<String> stored = previous.appliedTargets == null ? List.of() : previous.appliedTargets;
        for (int i = 0; i < targets.size(); i++) {
            Path target = targets.get(i);
            Path fallbackBackup = DlcConfigDlcSupport.backupPathForTarget(target);
            Path fallbackMarker = DlcConfigDlcSupport.missingMarkerPath(fallbackBackup);
            // Stored entries beyond the recomputed targets are ignored, and missing entries use
            // the fallback paths.
            Path statePath = i < stored.size() ? resolveStoredPath(stored.get(i)) : null;
            // resolveStoredPath returns the empty path for a blank string, which is why an empty
            // string is tested here as well as null.
            if (statePath == null || statePath.toString().isBlank()) {
                statePath = Files.exists(fallbackMarker) ? fallbackMarker : fallbackBackup;
            }
            Path backupPath = statePath;
            Path markerPath = statePath;
            // An existing ".missing" file is a marker, so the backup to clean up is the default
            // one.
            if (Files.exists(statePath) && statePath.getFileName() != null && statePath.getFileName().toString().endsWith(".missing")) {
                backupPath = fallbackBackup;
            } else if (statePath.equals(fallbackBackup)) {
                markerPath = fallbackMarker;
            } else {
                markerPath = DlcConfigDlcSupport.missingMarkerPath(statePath);
            }
            try {
                // A marker means the target did not exist before enabling, so restoring it means
                // deleting it.
                if (isMissingMarker(statePath) || isMissingMarker(markerPath)) {
                    deleteRecursiveIfExists(target);
                } else if (Files.exists(backupPath)) {
                    // Cleared first, so that files the item added to a folder go too.
                    deleteRecursiveIfExists(target);
                    copyRecursive(backupPath, target);
                } else {
                    deleteRecursiveIfExists(target);
                }
                deleteRecursiveIfExists(backupPath);
                deleteRecursiveIfExists(markerPath);
            } catch (IOException ignored) {
                failedPaths.add(toGameRelativePath(target));
            }
        }
        return new RemovalResult(failedPaths.isEmpty() ? List.of()
                : List.of("Failed to restore some files for " + item.getName() + ": " + String.join(", ", failedPaths)));
    }

    private static boolean isMissingMarker(Path path) {
        // Directories and paths that do not exist are never markers.
        if (path == null || !Files.isRegularFile(path)) {
            return false;
        }
        String name = path.getFileName() == null ? "" : path.getFileName().toString();
        if (name.endsWith(".missing")) {
            return true;
        }
        try {
            // A file not named ".missing" is a marker only if its whole content, trimmed, equals
            // the constant; a file that cannot be read is treated as not a marker.
            return CONFIG_MISSING_MARKER.equals(Files.readString(path).trim());
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Uses the same target choice as applyItem for UNKNOWN items and skips null sources in the
     * same way, so the list lines up with the recorded state paths by index.
     */
    private static List<Path> resolveConfigTargets(DlcItem item) {
        List<Path> targets = new ArrayList<>();
        if (item == null) {
            return targets;
        }
        Path targetRoot = DlcPaths.resolveAppliedTarget(item.getAppliedTargetRaw());
        if (targetRoot == null) {
            return targets;
        }
        List<Path> sources = item.getSourcePaths();
        if (sources.isEmpty()) {
            return targets;
        }
        boolean dirTarget = DlcPaths.isAppliedTargetDirectory(item.getAppliedTargetRaw(), targetRoot, sources.get(0));
        if (!dirTarget && sources.size() > 1) {
            return targets;
        }
        if (dirTarget) {
            for (Path source : sources) {
                if (source == null) {
                    continue;
                }
                targets.add(targetRoot.resolve(source.getFileName().toString()));
            }
        } else {
            targets.add(targetRoot);
        }
        return targets;
    }

    /**
     * A folder copy merges into the target: existing files are replaced and extra files already
     * there remain, which is why restoreConfigItem clears the target before copying.
     */
    private static void copyRecursive(Path source, Path target) throws IOException {
        if (Files.isDirectory(source)) {
            Files.walkFileTree(source, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    // For example, source "p" and dir "p/assets/x" give "assets/x", so
                    // "target/assets/x" is created before any of its files are copied.
                    Path relative = source.relativize(dir);
                    Files.createDirectories(target.resolve(relative));
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Path relative = source.relativize(file);
                    copyFile(file, target.resolve(relative));
                    return FileVisitResult.CONTINUE;
                }
            });
        } else {
            copyFile(source, target);
        }
    }

    /**
     * Best effort: failures are ignored, and the backup is not recorded in the item's state.
     */
    private static void backupExisting(Path target) {
        if (target == null || !Files.exists(target)) {
            return;
        }
        Path backupRoot = null;
        // Backups go under the first configured DLC root, or under the game folder when no roots
        // are configured.
        if (!DlcPathConfig.getDlcRoots().isEmpty()) {
            backupRoot = DlcTmpPaths.resolve(DlcPathConfig.getDlcRoots().get(0), "backup");
        }
        if (backupRoot == null) {
            backupRoot = DlcTmpPaths.resolve(DlcPaths.gameDir(), "backup");
        }
        try {
            Files.createDirectories(backupRoot);
            // The millisecond suffix keeps repeated backups apart, for example
            // "pack.zip.<millis>.bak".
            String name = target.getFileName().toString() + "." + System.currentTimeMillis() + ".bak";
            Path backupTarget = backupRoot.resolve(name);
            copyRecursive(target, backupTarget);
        } catch (IOException ignored) {
        }
    }

    /**
     * A null or absent path is a no-op; other errors while deleting are thrown to the caller.
     */
    public static void deleteRecursiveIfExists(Path path) throws IOException {
        if (path == null) {
            return;
        }
        if (Files.exists(path)) {
            deleteRecursive(path);
        }
    }

    private static void deleteRecursive(Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        // Files are deleted on visit and folders after their contents, so each folder is empty
        // when it is removed; a plain file path is visited once as a file.
        Files.walkFileTree(path, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                deletePath(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                deletePath(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private static void copyFile(Path source, Path target) throws IOException {
        if (source == null || target == null) {
            return;
        }
        if (target.getParent() != null) {
            Files.createDirectories(target.getParent());
        }
        // REPLACE_EXISTING lets a re-apply overwrite earlier copies; without it, Files.copy would
        // throw FileAlreadyExistsException.
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
    }

    private static void deletePath(Path path) throws IOException {
        if (path == null) {
            return;
        }
        Files.deleteIfExists(path);
    }

    /**
     * Real paths are tried first, so symlinks match; if toRealPath fails, for example because the
     * path no longer exists, a plain lexical prefix check is used; otherwise the absolute path
     * string is returned.
     */
    private static String toGameRelativePath(Path path) {
        if (path == null) {
            return "";
        }
        Path gameDir = DlcPaths.gameDir().toAbsolutePath().normalize();
        Path normalized = path.toAbsolutePath().normalize();
        try {
            Path gameReal = gameDir.toRealPath();
            Path pathReal = normalized.toRealPath();
            if (pathReal.startsWith(gameReal)) {
                return gameReal.relativize(pathReal).toString();
            }
        } catch (Exception ignored) {
        }
        try {
            if (normalized.startsWith(gameDir)) {
                return gameDir.relativize(normalized).toString();
            }
        } catch (Exception ignored) {
        }
        return normalized.toString();
    }

    /**
     * Never returns null: a blank string gives the empty path, an absolute path is only
     * normalised, and a relative one is resolved against the game folder.
     */
    private static Path resolveStoredPath(String rawPath) {
        if (rawPath == null || rawPath.isBlank()) {
            return Path.of("");
        }
        Path path = Path.of(rawPath);
        if (path.isAbsolute()) {
            return path.normalize();
        }
        return DlcPaths.gameDir().resolve(path).normalize();
    }

    /**
     * hotReloaded is true once reload requests were queued; requiresRestart stays false unless a
     * restart-bound item changed state.
     */
    public record ApplyResult(List<String> messages, boolean requiresRestart, boolean hotReloaded) {
    }
}
