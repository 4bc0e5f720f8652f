package com.selladex.dlc_manager.core;

import java.nio.file.Path;

/**
 * The temporary folder of a DLC root (or of the game directory), which the scanner leaves out.
 * "tmp" is the older name, still left out of scans.
 */
public final class DlcTmpPaths {
    private DlcTmpPaths() {
    }

    /**
     * Resolves base/.tmp; a child of "a/b" gives base/.tmp/a/b.
     */
    public static Path root(Path base) {
        return base.resolve(".tmp");
    }

    public static Path legacyRoot(Path base) {
        return base.resolve("tmp");
    }

    /**
     * Always resolves under .tmp, never under the legacy tmp name.
     */
    public static Path resolve(Path base, String child) {
        return root(base).resolve(child);
    }
}
