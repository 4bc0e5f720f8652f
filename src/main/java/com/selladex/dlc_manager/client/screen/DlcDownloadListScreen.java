/*
 * Holds a fixed list of entries and an index, done, of the first one not yet fetched. start()
 * launches a thread that calls download for each entry from that index and posts progress, each
 * finished entry and the final result back to the client thread with execute. The result decides
 * the flow: success opens next(), while a cancel or an error leaves the screen open with a message
 * so that Download can run again from done.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.download.DlcDownloadEntry;
import com.selladex.dlc_manager.client.download.DlcDownloadService;

import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Lists the files still to download and fetches them one after another on a worker thread, with
 * progress and cancel; when all are in (or the player leaves) it goes on to next(). After a
 * failure or a cancel, Download goes on from the file that did not finish.
 */
abstract class DlcDownloadListScreen<T extends DlcDownloadEntry> extends Screen {
    private final List<T> missing;
    /**
     * Set by the Cancel button on the client thread and read by the worker through the cancel
     * supplier, hence volatile.
     */
    private volatile boolean canceled;
    /**
     * True from start() until the worker's result is posted; while it is true, Download stays off,
     * Cancel cancels and Esc does nothing.
     */
    private boolean running;
    /**
     * Only changed on the client thread; entries before it are fetched and no longer listed.
     */
    private int done;
    private Component status;
    private Button downloadButton;

    DlcDownloadListScreen(Component title, List<T> missing) {
        super(title);
        this.missing = missing;
    }

    abstract void download(T entry, DlcDownloadService.ProgressListener progress, BooleanSupplier cancel) throws IOException;

    /** The screen after this one, built on the client thread. */
    abstract Screen next();

    @Override
    protected void init() {
        downloadButton = addRenderableWidget(Button.builder(Component.translatable("dlc_manager.download.start"), b -> start())
                .bounds(width / 2 - 126, height - 40, 120, 20).build());
        // init runs again on resize, so the button takes its state from running instead of always
        // starting active.
        downloadButton.active = !running;
        // While downloading it cancels; otherwise it leaves without the files.
        addRenderableWidget(Button.builder(Component.translatable("dlc_manager.update.cancel"), b -> {
            if (running) {
                canceled = true;
            } else {
                Minecraft.getInstance().setScreen(next());
            }
        }).bounds(width / 2 + 6, height - 40, 120, 20).build());
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.drawCenteredString(font, title, width / 2, 20, 0xFFFFFF);
        guiGraphics.drawCenteredString(font, Component.translatable("dlc_manager.download.desc"), width / 2, 36, 0xE6E6E6);
        String lang = Minecraft.getInstance().options.languageCode;
        int y = 52;
        // Lines are 12 apart and stop before the status line at height - 58; entries that do not
        // fit are not drawn.
        for (int i = done; i < missing.size() && y < height - 70; i++, y += 12) {
            guiGraphics.drawString(font, "- " + missing.get(i).resolveDisplayName(lang), 24, y, 0xE6E6E6, false);
        }
        if (status != null) {
            guiGraphics.drawCenteredString(font, status, width / 2, height - 58, 0xC8C8C8);
        }
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return !running;
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(next());
    }

    private void start() {
        running = true;
        canceled = false;
        downloadButton.active = false;
        new Thread(() -> {
            Component failure = null;
            try {
                for (int i = done; i < missing.size(); i++) {
                    T entry = missing.get(i);
                    String name = entry.resolveDisplayName(Minecraft.getInstance().options.languageCode);
                    // Progress shows the percent done when the total is known, and otherwise the
                    // kilobytes so far.
                    download(entry, (bytes, total) -> Minecraft.getInstance().execute(() -> status = Component.translatable(
                            "dlc_manager.download.progress", name, total > 0 ? bytes * 100 / total + "%" : bytes / 1024 + " KB")), () -> canceled);
                    // Counted only after download returns, so a throw leaves done at the entry
                    // that failed and the next start retries it.
                    Minecraft.getInstance().execute(() -> done++);
                }
            } catch (DlcDownloadService.DownloadCanceledException e) {
                failure = Component.translatable("dlc_manager.download.canceled");
            } catch (IOException | RuntimeException e) {
                // Runtime errors are caught too, so a result is always posted and running cannot
                // stay true; an exception without a message shows as the word null.
                failure = Component.translatable("dlc_manager.download.failed", String.valueOf(e.getMessage()));
            }
            Component result = failure;
            Minecraft.getInstance().execute(() -> {
                running = false;
                status = result;
                downloadButton.active = true;
                // A null result means every entry finished, so the flow moves on.
                if (result == null) {
                    Minecraft.getInstance().setScreen(next());
                }
            });
        }, "dlc-download").start();
    }
}
