package com.selladex.dlc_manager.core;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Support for config-type items: the file they replace is backed up on enable and restored on
 * disable. When nothing stood there, a ".missing" marker beside the backup says so.
 */
public final class DlcConfigDlcSupport {
    private DlcConfigDlcSupport() {
    }

    public static boolean isConfigType(DlcItem item) {
        return item != null && item.isConfigType();
    }

    /**
     * In the first DLC root's temporary folder (the game directory's without roots), which scans
     * leave out; apart from the timestamped copies of DlcApplier.backupExisting.
     */
    public static Path backupRoot() {
        List<Path> roots = DlcPathConfig.getDlcRoots();
        return DlcTmpPaths.resolve(roots.isEmpty() ? DlcPaths.gameDir() : roots.get(0), "config_backup");
    }

    /**
     * A direct child of backupRoot named by the URL-encoded game-relative target, for example
     * "config%2Fa.json" for config/a.json, so the backup needs no folders of its own.
     */
    public static Path backupPathForTarget(Path target) {
        Path game = DlcPaths.gameDir();
        Path path = target.toAbsolutePath().normalize();
        // Backslashes become slashes so a target gives the same key on every platform. A target
        // outside the game directory is keyed by its full absolute path.
        String key = (path.startsWith(game) ? game.relativize(path) : path).toString().replace('\\', '/');
        // URL encoding turns each "/" into "%2F", so the key is a single file name.
        return backupRoot().resolve(URLEncoder.encode(key, StandardCharsets.UTF_8));
    }

    public static Path missingMarkerPath(Path backupPath) {
        // For example "config%2Fa.json.missing" beside "config%2Fa.json".
        return backupPath.resolveSibling(backupPath.getFileName() + ".missing");
    }

    public static boolean hasBackupForTarget(Path target) {
        Path backup = backupPathForTarget(target);
        // Either file counts. The marker alone records that no file stood at the target before
        // enable.
        return Files.exists(backup) || Files.exists(missingMarkerPath(backup));
    }
}
