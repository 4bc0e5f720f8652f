package com.selladex.dlc_manager.client.remote;

import com.selladex.dlc_manager.client.download.DlcDownloadEntry;
import com.selladex.dlc_manager.client.download.DlcDownloadService;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcTooltipLoader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The remote entries of a DLC root, shared by the client screens and the server API.
 */
public final class DlcRemoteManager {
    private DlcRemoteManager() {
    }

    /** The entries of the main DLC root whose file is not in the root yet. Never null. */
    public static List<DlcRemoteEntry> collectMissing() {
        return collectMissing(DlcPathConfig.getDlcRoot());
    }

    public static List<DlcRemoteEntry> collectMissing(Path root) {
        return load(root).stream().filter(entry -> isMissing(root, entry)).toList();
    }

    public static boolean isMissing(Path root, DlcRemoteEntry entry) {
        // Only a file of that name directly in the root counts as present.
        return !Files.exists(root.resolve(entry.getFileName()));
    }

    public static List<DlcRemoteEntry> load(Path root) {
        if (root == null) {
            return List.of();
        }
        Path remote = root.resolve("remote");
        // .dc files under remote/redirect/ are not remote entries.
        return DlcDownloadEntry.load(remote, remote.resolve("redirect"), DlcRemoteEntry::new);
    }

    /**
     * Saves the file into the DLC root, where the scanner lists it, and copies the .dc into info/
     * when no info file names that file, so the item keeps its names, tips, dependencies and
     * conflicts.
     */
    public static Path download(Path root, DlcRemoteEntry entry, DlcDownloadService.ProgressListener progress,
            BooleanSupplier cancel) throws IOException {
        // The download comes first; a failed download copies no .dc.
        Path file = entry.download(root, progress, cancel);
        // The info path mirrors the key: remote/packs/a.dc goes to info/packs/a.dc.
        Path info = root.resolve("info").resolve(entry.getKey());
        // An info file that already names the file, or sits at this path, is never overwritten.
        if (!new DlcTooltipLoader().loadTooltips(root).containsKey(entry.getFileName()) && !Files.exists(info)) {
            Files.createDirectories(info.getParent());
            Files.copy(entry.getConfigPath(), info);
        }
        return file;
    }
}
