/*
 * Downloads the missing remote entries an update added into the DLC root through DlcRemoteManager,
 * one entry per download call, then gives way to the screen it was built with.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.download.DlcDownloadService;
import com.selladex.dlc_manager.client.remote.DlcRemoteEntry;
import com.selladex.dlc_manager.client.remote.DlcRemoteManager;
import com.selladex.dlc_manager.core.DlcPathConfig;

import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The remote files an update added, downloaded into the DLC root; then next. */
public class DlcRemoteDownloadScreen extends DlcDownloadListScreen<DlcRemoteEntry> {
    private final Screen next;

    public DlcRemoteDownloadScreen(Screen next, List<DlcRemoteEntry> missing) {
        super(Component.translatable("dlc_manager.download.remote_title"), missing);
        this.next = next;
    }

    @Override
    void download(DlcRemoteEntry entry, DlcDownloadService.ProgressListener progress, BooleanSupplier cancel) throws IOException {
        DlcRemoteManager.download(DlcPathConfig.getDlcRoot(), entry, progress, cancel);
    }

    @Override
    Screen next() {
        // DlcRequiredDownloadScreen passes its success screen here, so in that flow this list ends
        // on it.
        return next;
    }
}
