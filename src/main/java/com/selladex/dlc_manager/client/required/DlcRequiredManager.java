package com.selladex.dlc_manager.client.required;

import com.selladex.dlc_manager.client.download.DlcDownloadEntry;
import com.selladex.dlc_manager.client.download.DlcDownloadService;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcPaths;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The required entries of a DLC root, shared by the client screens and the server API. A file
 * downloads next to its .dc; applying installs a copy, uninstalling removes the copy and the
 * download.
 */
public final class DlcRequiredManager {
    private DlcRequiredManager() {
    }

    /** The entries of the main DLC root whose file is neither downloaded nor installed. Never null. */
    public static List<DlcRequiredEntry> collectMissingDownloadsForPrompt() {
        return load(DlcPathConfig.getDlcRoot()).stream().filter(DlcRequiredManager::isMissing).toList();
    }

    public static List<DlcRequiredEntry> load(Path root) {
        if (root == null) {
            return List.of();
        }
        Path required = root.resolve("required");
        // required/notice.dc sits in this folder but is not an entry.
        return DlcDownloadEntry.load(required, required.resolve("notice.dc"), DlcRequiredEntry::new);
    }

    public static boolean isMissing(DlcRequiredEntry entry) {
        // Either copy counts as present, so an installed file whose download was removed is not
        // prompted again.
        return !isDownloaded(entry) && !isInstalled(entry);
    }

    public static boolean isDownloaded(DlcRequiredEntry entry) {
        return Files.exists(downloadedPath(entry));
    }

    public static boolean isInstalled(DlcRequiredEntry entry) {
        return Files.exists(installedPath(entry));
    }

    public static Path download(DlcRequiredEntry entry, DlcDownloadService.ProgressListener progress, BooleanSupplier cancel)
            throws IOException {
        // Saved next to its .dc, so the file for required/x.dc lands in required/.
        return entry.download(entry.getConfigPath().getParent(), progress, cancel);
    }

    /** Copies the download to where it is installed; false when it is not downloaded or fails. */
    public static boolean apply(DlcRequiredEntry entry) {
        if (!isDownloaded(entry)) {
            return false;
        }
        try {
            Path target = installedPath(entry);
            Files.createDirectories(target.getParent());
            // REPLACE_EXISTING refreshes an older installed copy.
            Files.copy(downloadedPath(entry), target, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** True when anything was removed. */
    public static boolean uninstall(DlcRequiredEntry entry) {
        try {
            // A plain | so both deletes run even when the first removes something.
            return Files.deleteIfExists(installedPath(entry)) | Files.deleteIfExists(downloadedPath(entry));
        } catch (IOException e) {
            return false;
        }
    }

    private static Path downloadedPath(DlcRequiredEntry entry) {
        return entry.getConfigPath().resolveSibling(entry.getFileName());
    }

    /** The top-level appliedTarget (a folder takes the file inside it), else the mods folder. */
    private static Path installedPath(DlcRequiredEntry entry) {
        Path target = DlcPaths.resolveAppliedTarget(entry.getAppliedTarget());
        // With no appliedTarget that resolves, the file installs into the mods folder.
        if (target == null) {
            return DlcPaths.modsDir().resolve(entry.getFileName());
        }
        // A folder target takes the file name inside it; any other target is the installed file's
        // own path.
        return DlcPaths.isAppliedTargetDirectory(entry.getAppliedTarget(), target, downloadedPath(entry))
                ? target.resolve(entry.getFileName()) : target;
    }
}
