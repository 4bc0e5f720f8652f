/*
 * Handles the required files an update added: each entry is downloaded and then installed, and an
 * install that reports failure becomes an IOException like any download error. When the list is
 * done, next picks what follows: the update success screen directly, or first a remote download
 * list that itself leads to that success screen.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.download.DlcDownloadService;
import com.selladex.dlc_manager.client.remote.DlcRemoteEntry;
import com.selladex.dlc_manager.client.remote.DlcRemoteManager;
import com.selladex.dlc_manager.client.required.DlcRequiredEntry;
import com.selladex.dlc_manager.client.required.DlcRequiredManager;
import com.selladex.dlc_manager.client.update.DlcUpdateService;

import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The required files an update added: each is downloaded and installed. Then the remote files the
 * update added are offered, when any are missing, before the success screen.
 */
public class DlcRequiredDownloadScreen extends DlcDownloadListScreen<DlcRequiredEntry> {
    private final Screen parent;
    private final DlcUpdateService.UpdateApplyResult applyResult;

    public DlcRequiredDownloadScreen(Screen parent, List<DlcRequiredEntry> missing, DlcUpdateService.UpdateApplyResult applyResult) {
        super(Component.translatable("dlc_manager.download.required_title"), missing);
        this.parent = parent;
        this.applyResult = applyResult;
    }

    @Override
    void download(DlcRequiredEntry entry, DlcDownloadService.ProgressListener progress, BooleanSupplier cancel) throws IOException {
        DlcRequiredManager.download(entry, progress, cancel);
        // apply returns false on failure; throwing here sends the install failure down the same
        // exception path as a failed download.
        if (!DlcRequiredManager.apply(entry)) {
            throw new IOException("Could not install " + entry.getFileName());
        }
    }

    @Override
    Screen next() {
        Screen success = new DlcUpdateResultScreen(parent, true, Component.translatable("dlc_manager.update.success"));
        // collectMissing runs only when the applied update added remote files; otherwise the list
        // is empty and the success screen follows directly.
        List<DlcRemoteEntry> remote = applyResult.hasRemoteAdd() ? DlcRemoteManager.collectMissing() : List.of();
        return remote.isEmpty() ? success : new DlcRemoteDownloadScreen(success, remote);
    }
}
