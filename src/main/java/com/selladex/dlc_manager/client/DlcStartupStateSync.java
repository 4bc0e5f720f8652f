/*
 * Brings the saved DLC config in line with what a disk scan finds, once per launch. syncOnStartup
 * scans with DlcScanner, compares each item with the state DlcConfig holds for its id, writes
 * corrected states and saves only when something changed. Target paths are stored relative to the
 * game directory when they lie inside it, and both sides are resolved to absolute paths before
 * they are compared.
 */
package com.selladex.dlc_manager.client;

import com.selladex.dlc_manager.core.DlcConfig;
import com.selladex.dlc_manager.core.DlcItem;
import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.core.DlcScanner;
import com.selladex.dlc_manager.core.DlcType;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

public final class DlcStartupStateSync {
    private static boolean syncedThisLaunch;

    private DlcStartupStateSync() {
    }

    public static synchronized void syncOnStartup() {
        if (syncedThisLaunch) {
            return;
        }
        // The flag is set before scanning, so a scan that throws is not retried later in the same
        // launch; synchronized stops two callers from both passing the check.
        syncedThisLaunch = true;

        boolean changed = false;
        Map<DlcType, List<DlcItem>> grouped = new DlcScanner().scan(true);
        for (List<DlcItem> items : grouped.values()) {
            if (items == null || items.isEmpty()) {
                continue;
            }
            for (DlcItem item : items) {
                if (item == null) {
                    continue;
                }
                DlcConfig.DlcState current = DlcConfig.getState(item.getId());
                if (item.isEnabled()) {
                    List<String> appliedTargets = item.getAppliedTargets().stream()
                            .map(DlcStartupStateSync::toStoredPath)
                            .filter(path -> path != null && !path.isBlank())
                            .toList();
                    // Targets must match in count and order, so stored ["DLC/a.zip","DLC/b.zip"]
                    // against found ["DLC/b.zip","DLC/a.zip"] counts as a change and is rewritten.
                    if (current != null && current.enabled && sameTargets(current.appliedTargets, appliedTargets)) {
                        continue;
                    }
                    DlcConfig.DlcState next = new DlcConfig.DlcState();
                    next.enabled = true;
                    next.appliedTargets = appliedTargets;
                    DlcConfig.setState(item.getId(), next);
                    changed = true;
                } else if (current != null && current.enabled) {
                    DlcConfig.DlcState next = new DlcConfig.DlcState();
                    next.enabled = false;
                    next.appliedTargets = List.of();
                    DlcConfig.setState(item.getId(), next);
                    changed = true;
                }
            }
        }

        if (changed) {
            DlcConfig.save();
        }
    }

    /**
     * A null list counts as empty, so null and an empty list compare equal.
     */
    private static boolean sameTargets(List<String> left, List<String> right) {
        List<String> a = left == null ? List.of() : left;
        List<String> b = right == null ? List.of() : right;
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (!normalize(a.get(i)).equals(normalize(b.get(i)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A blank string becomes "", a string that cannot be parsed is compared as given, and a
     * relative path is resolved against the game dir, so "DLC/a" equals its absolute form.
     */
    private static String normalize(String raw) {
        if (raw == null || raw.isBlank()) {
            return "";
        }
        Path path = DlcPaths.parsePathLenient(raw);
        if (path == null) {
            return raw;
        }
        if (path.isAbsolute()) {
            return path.normalize().toString();
        }
        return DlcPaths.gameDir().resolve(path).normalize().toString();
    }

    /**
     * With game dir /mc, /mc/DLC/a.zip is stored as "DLC/a.zip"; a path outside it, such as
     * /tmp/x, stays absolute.
     */
    private static String toStoredPath(Path path) {
        if (path == null) {
            return null;
        }
        Path gameDir = DlcPaths.gameDir().toAbsolutePath().normalize();
        Path normalized = path.toAbsolutePath().normalize();
        if (normalized.startsWith(gameDir)) {
            return gameDir.relativize(normalized).toString();
        }
        return normalized.toString();
    }
}
