/*
 * Shows a modpack release update prompt. It compares the current and target base and DLC versions,
 * shows an optional markdown changelog, and offers buttons to open the modpack page, download,
 * skip this update or go back. A download runs on a background thread that calls the service for
 * the client or server side. That thread writes progress and status into volatile fields that
 * render reads every frame, and it hands the final result back to the client thread through
 * Minecraft.execute. A shared AtomicBoolean carries a cancel request from the download button into
 * the service. While a download runs, Esc and close are blocked, and the open and skip buttons are
 * disabled.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.core.DlcMarkdownRenderer;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.update.DlcPackReleaseUpdateService;
import com.selladex.dlc_manager.client.update.DlcUpdateClient;
import com.selladex.dlc_manager.client.update.DlcUpdateService;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class DlcPackReleaseUpdateScreen extends Screen {

    private final Screen parent;
    private final DlcPackReleaseUpdateService.CheckResult checkResult;
    private final DlcServerEntry serverEntry;
    /**
     * Derived only from whether a server entry was given: null means CLIENT, otherwise SERVER.
     */
    private final DlcPackReleaseUpdateService.Side side;
    /**
     * Only takes effect on the client side; init ignores it for server updates.
     */
    private final boolean allowSkipThisUpdate;

    private Button openButton;
    private Button downloadButton;
    private Button skipThisUpdateButton;
    private Button skipButton;

    /**
     * Written on the client thread, while progress and statusText are also written from the
     * download thread in onProgress, so all are volatile for visibility to render.
     */
    private volatile boolean downloading;
    private volatile float progress;
    private volatile String statusText = "";
    private volatile String errorText = "";

    /**
     * Set by the download button while a download runs and polled by the service through
     * cancelRequested::get; cleared at each new start.
     */
    private final AtomicBoolean cancelRequested = new AtomicBoolean(false);

    public DlcPackReleaseUpdateScreen(Screen parent, DlcPackReleaseUpdateService.CheckResult checkResult) {
        this(parent, checkResult, null, false);
    }

    public DlcPackReleaseUpdateScreen(Screen parent,
                                      DlcPackReleaseUpdateService.CheckResult checkResult,
                                      boolean allowSkipThisUpdate) {
        this(parent, checkResult, null, allowSkipThisUpdate);
    }

    public DlcPackReleaseUpdateScreen(Screen parent,
                                      DlcPackReleaseUpdateService.CheckResult checkResult,
                                      DlcServerEntry serverEntry) {
        this(parent, checkResult, serverEntry, false);
    }

    public DlcPackReleaseUpdateScreen(Screen parent,
                                      DlcPackReleaseUpdateService.CheckResult checkResult,
                                      DlcServerEntry serverEntry,
                                      boolean allowSkipThisUpdate) {
        super(Component.translatable("dlc_manager.pack_update.title"));
        this.parent = parent;
        // A null result is replaced with an empty CheckResult so later field reads and canDownload
        // calls need no null checks.
        this.checkResult = checkResult == null ? new DlcPackReleaseUpdateService.CheckResult() : checkResult;
        this.serverEntry = serverEntry;
        this.side = serverEntry == null ? DlcPackReleaseUpdateService.Side.CLIENT : DlcPackReleaseUpdateService.Side.SERVER;
        this.allowSkipThisUpdate = allowSkipThisUpdate;
    }

    @Override
    protected void init() {
        // Layout example: with skip-this shown, totalWidth = 100*4 + 6*3 = 418 and startX =
        // width/2 - 209; otherwise 120*3 + 6*2 = 372 and startX = width/2 - 186. Buttons sit 40 px
        // above the bottom.
        boolean showSkipThis = allowSkipThisUpdate && side == DlcPackReleaseUpdateService.Side.CLIENT;
        int buttonWidth = showSkipThis ? 100 : 120;
        int buttonHeight = 20;
        int spacing = 6;
        int buttonCount = showSkipThis ? 4 : 3;
        int totalWidth = buttonWidth * buttonCount + spacing * (buttonCount - 1);
        int startX = width / 2 - totalWidth / 2;
        int y = height - 40;

        openButton = Button.builder(
                Component.translatable("dlc_manager.pack_update.open_modpack"),
                btn -> openModpackUrl()
        ).bounds(startX, y, buttonWidth, buttonHeight).build();

        downloadButton = Button.builder(
                Component.translatable("dlc_manager.pack_update.download"),
                btn -> onDownloadButton()
        ).bounds(startX + buttonWidth + spacing, y, buttonWidth, buttonHeight).build();

        // The third slot holds skip-this when it is shown, pushing the plain skip button to the
        // fourth slot; otherwise skip takes the third slot.
        int thirdX = startX + (buttonWidth + spacing) * 2;
        if (showSkipThis) {
            skipThisUpdateButton = Button.builder(
                    Component.translatable("dlc_manager.self_update.skip_this_update"),
                    btn -> skipThisUpdate()
            ).bounds(thirdX, y, buttonWidth, buttonHeight).build();
            skipButton = Button.builder(
                    Component.translatable("dlc_manager.pack_update.skip"),
                    btn -> Minecraft.getInstance().setScreen(parent)
            ).bounds(startX + (buttonWidth + spacing) * 3, y, buttonWidth, buttonHeight).build();
        } else {
            // Cleared explicitly so the null checks below and in updateButtons leave out a button
            // from an earlier init.
            skipThisUpdateButton = null;
            skipButton = Button.builder(
                    Component.translatable("dlc_manager.pack_update.skip"),
                    btn -> Minecraft.getInstance().setScreen(parent)
            ).bounds(thirdX, y, buttonWidth, buttonHeight).build();
        }

        addRenderableWidget(openButton);
        addRenderableWidget(downloadButton);
        if (skipThisUpdateButton != null) {
            addRenderableWidget(skipThisUpdateButton);
        }
        addRenderableWidget(skipButton);
        // Syncs enabled states and labels with the current download state right after the widgets
        // exist.
        updateButtons();
    }

    /**
     * Records the skip with the service for this result and side before returning to the parent
     * screen.
     */
    private void skipThisUpdate() {
        DlcPackReleaseUpdateService.skipPromptForUpdate(checkResult, side);
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        // Re-evaluated every frame, so button states follow downloading and checkResult without
        // further calls.
        updateButtons();

        int centerX = width / 2;
        int y = height / 2 - 78;
        guiGraphics.drawCenteredString(font, title, centerX, y, 0xFFFFFF);
        y += 20;

        String baseLabel = formatVersionLine(
                Component.translatable("dlc_manager.pack_update.base").getString(),
                checkResult.currentBase,
                checkResult.targetBase
        );
        guiGraphics.drawCenteredString(font, baseLabel, centerX, y, 0xDCDCDC);
        y += 14;
        String dlcLabel = formatVersionLine(
                Component.translatable("dlc_manager.pack_update.dlc").getString(),
                checkResult.currentDlc,
                checkResult.targetDlc
        );
        guiGraphics.drawCenteredString(font, dlcLabel, centerX, y, 0xDCDCDC);
        y += 16;

        y = renderChangelog(guiGraphics, centerX, y);

        // Only one bottom message is drawn: progress while downloading, else an error if any, else
        // the missing-asset notice when nothing can be downloaded.
        if (downloading) {
            guiGraphics.drawCenteredString(font, statusText == null ? "" : statusText, centerX, y, 0xE6E6E6);
            y += 14;
            drawProgressBar(guiGraphics, centerX - 120, y, 240, 8, progress);
            // Example: progress 0.456 becomes 45.6 and rounds to 46%; values outside 0..1 are
            // clamped first.
            int percent = Math.round(Math.max(0f, Math.min(1f, progress)) * 100f);
            guiGraphics.drawCenteredString(font, percent + "%", centerX, y + 12, 0xC8C8C8);
            y += 26;
        } else if (errorText != null && !errorText.isBlank()) {
            guiGraphics.drawCenteredString(font, errorText, centerX, y, 0xFF7777);
        } else if (!checkResult.canDownload()) {
            guiGraphics.drawCenteredString(font, Component.translatable("dlc_manager.pack_update.asset_missing"), centerX, y, 0xD7B56D);
        }
    }

    /**
     * Draws the changelog for the current language and returns the y for the next element; with no
     * changelog, y is returned unchanged and nothing is drawn.
     */
    private int renderChangelog(GuiGraphics guiGraphics, int centerX, int y) {
        String changelog = checkResult.resolveCombinedChangelog(CrossPlatformRuntime.languageCode());
        if (changelog == null || changelog.isBlank()) {
            return y;
        }
        guiGraphics.drawCenteredString(this.font,
                Component.translatable("dlc_manager.update.changelog_tooltip_title"),
                centerX,
                y,
                0xE6E6E6);
        y += 12;
        // The wrap width keeps an 80 px margin but never drops below 120, even on very narrow
        // screens.
        int maxWidth = Math.max(120, width - 80);
        // Lines starting below height - 90 are cut off, leaving room for the status text and the
        // buttons at height - 40.
        int maxBottom = height - 90;
        for (FormattedCharSequence line : DlcMarkdownRenderer.wrapMarkdown(this.font, changelog, maxWidth)) {
            if (y > maxBottom) {
                break;
            }
            // A horizontal rule becomes a 1 px line at the vertical middle of a normal row of
            // lineHeight + 2.
            if (DlcMarkdownRenderer.isHrLine(line)) {
                guiGraphics.fill(centerX - maxWidth / 2,
                        y + (this.font.lineHeight + 2) / 2,
                        centerX + maxWidth / 2,
                        y + (this.font.lineHeight + 2) / 2 + 1,
                        0xFF5A5A5A);
                y += (this.font.lineHeight + 2);
                continue;
            }
            float scale = DlcMarkdownRenderer.getHeadingScale(this.font, line, maxWidth);
            int drawHeight = DlcMarkdownRenderer.getLineHeight(this.font, line, this.font.lineHeight + 2, maxWidth);
            // Centering uses the scaled width. For example, with scale 1.5 and width 100, x =
            // centerX - 75; dividing x and y by the scale inside the scaled pose maps the text
            // back to that screen position.
            int x = centerX - Math.round(this.font.width(line) * scale / 2f);
            if (scale > 1f) {
                guiGraphics.pose().pushPose();
                guiGraphics.pose().scale(scale, scale, 1f);
                guiGraphics.drawString(this.font, line, (int) (x / scale), (int) (y / scale), 0xC8C8C8, false);
                guiGraphics.pose().popPose();
            } else {
                guiGraphics.drawString(this.font, line, x, y, 0xC8C8C8, false);
            }
            // Advances by the height the renderer reports for this line, with lineHeight + 2 as
            // the base row.
            y += drawHeight;
        }
        return y + 2;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return !downloading;
    }

    @Override
    public void onClose() {
        if (!downloading) {
            super.onClose();
        }
    }

    private void openModpackUrl() {
        // The URL is trimmed; a missing or blank URL makes the button a no-op.
        String url = checkResult.modpackUrl == null ? "" : checkResult.modpackUrl.trim();
        if (url.isBlank()) {
            return;
        }
        Util.getPlatform().openUri(url);
    }

    /**
     * Example: current "1.2.0" and target "1.3.0" give "<prefix> 1.2.0 -> 1.3.0"; equal values
     * give only "<prefix> 1.2.0".
     */
    private String formatVersionLine(String prefix, String current, String target) {
        String from = normalizeVersion(current);
        String to = normalizeVersion(target);
        if (!from.equals(to)) {
            return prefix + " " + from + " -> " + to;
        }
        return prefix + " " + from;
    }

    private String normalizeVersion(String value) {
        // Null or blank versions become "1.0.0", so a missing version compares equal to an
        // explicit 1.0.0.
        if (value == null || value.isBlank()) {
            return "1.0.0";
        }
        return value;
    }

    /**
     * The same button toggles: during a download it only requests cancellation, and finishDownload
     * still runs once the service returns.
     */
    private void onDownloadButton() {
        if (downloading) {
            cancelRequested.set(true);
            return;
        }
        startDownload();
    }

    private void startDownload() {
        if (!checkResult.canDownload()) {
            return;
        }

        // State is set before the thread starts, so the button switches to cancel mode and the
        // progress bar appears immediately.
        downloading = true;
        progress = 0f;
        errorText = "";
        cancelRequested.set(false);
        statusText = Component.translatable("dlc_manager.pack_update.downloading").getString();
        updateButtons();

        // The server side passes the server entry to downloadServerPackages; the client side uses
        // downloadClientPackages. Both receive the progress callback and the cancel flag.
        new Thread(() -> {
            DlcPackReleaseUpdateService.DownloadResult result = side == DlcPackReleaseUpdateService.Side.SERVER
                    ? DlcPackReleaseUpdateService.downloadServerPackages(
                    checkResult,
                    serverEntry,
                    600_000,
                    this::onProgress,
                    cancelRequested::get
            )
                    : DlcPackReleaseUpdateService.downloadClientPackages(
                    checkResult,
                    this::onProgress,
                    cancelRequested::get
            );
            // The result is handed to the client thread because finishDownload changes widgets and
            // screens.
            Minecraft.getInstance().execute(() -> finishDownload(result));
        }, "dlc-pack-release-download").start();
    }

    /**
     * Runs on the download thread and only writes volatile fields. stepIndex is zero-based, so
     * step 0 of 3 is shown as "1/3", and a missing name is shown as "package.zip".
     */
    private void onProgress(int stepIndex,
                            int stepCount,
                            String fileName,
                            long downloaded,
                            long total,
                            float overallProgress) {
        progress = overallProgress;
        String safeFile = fileName == null || fileName.isBlank() ? "package.zip" : fileName;
        statusText = Component.translatable("dlc_manager.pack_update.downloading_file",
                stepIndex + 1,
                stepCount,
                safeFile).getString();
    }

    private void finishDownload(DlcPackReleaseUpdateService.DownloadResult result) {
        // The flag is cleared before any outcome is handled, so buttons re-enable whether the
        // result is null, canceled, failed or successful.
        downloading = false;
        updateButtons();

        if (result == null) {
            errorText = Component.translatable("dlc_manager.pack_update.download_failed", "unknown").getString();
            return;
        }
        if (result.canceled) {
            statusText = "";
            errorText = Component.translatable("dlc_manager.pack_update.canceled").getString();
            return;
        }
        if (!result.success) {
            // A failure with no message is reported with the reason "failed".
            String reason = result.message == null || result.message.isBlank() ? "failed" : result.message;
            errorText = Component.translatable("dlc_manager.pack_update.download_failed", reason).getString();
            return;
        }

        // A server-side success refreshes the parent if it is the server update manager, then
        // returns to it.
        if (side == DlcPackReleaseUpdateService.Side.SERVER) {
            if (parent instanceof DlcServerUpdateManagerScreen manager) {
                manager.refreshData();
            }
            Minecraft.getInstance().setScreen(parent);
            return;
        }

        // A client-side success reruns the update check, passing true; if updates remain, that
        // prompt opens over the parent, otherwise a toast confirms success and the parent is
        // shown.
        DlcUpdateService.UpdateCheckResult check = DlcUpdateService.checkForUpdates(true);
        if (check != null && check.hasUpdates()) {
            DlcUpdateClient.showPrompt(parent, check);
        } else {
            SystemToast.addOrUpdate(Minecraft.getInstance().getToasts(),
                    SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                    Component.translatable("dlc_manager.update.manager_title"),
                    Component.translatable("dlc_manager.pack_update.download_success"));
            Minecraft.getInstance().setScreen(parent);
        }
    }

    private void updateButtons() {
        if (openButton != null) {
            boolean hasUrl = checkResult.modpackUrl != null && !checkResult.modpackUrl.isBlank();
            openButton.active = hasUrl && !downloading;
        }

        if (downloadButton != null) {
            if (downloading) {
                // The download button stays active during a download because it acts as the cancel
                // control.
                downloadButton.active = true;
                downloadButton.setMessage(Component.translatable("dlc_manager.pack_update.cancel_download"));
            } else {
                downloadButton.setMessage(Component.translatable("dlc_manager.pack_update.download"));
                downloadButton.active = checkResult.canDownload();
            }
        }
        if (skipButton != null) {
            skipButton.active = !downloading;
        }
        if (skipThisUpdateButton != null) {
            skipThisUpdateButton.active = !downloading;
        }
    }

    private void drawProgressBar(GuiGraphics guiGraphics, int x, int y, int width, int height, float value) {
        float clamped = Math.max(0f, Math.min(1f, value));
        // Example: width 240 and value 0.5 give 120 filled pixels; the outer clamp keeps rounding
        // within 0..width.
        int filled = Math.max(0, Math.min(width, Math.round(width * clamped)));
        guiGraphics.fill(x, y, x + width, y + height, 0xFF2B2B2B);
        if (filled > 0) {
            guiGraphics.fill(x, y, x + filled, y + height, 0xFF4CAF50);
        }
        // The 1 px top and bottom edges are drawn just outside the bar's own rectangle.
        guiGraphics.fill(x, y - 1, x + width, y, 0xFF4A4A4A);
        guiGraphics.fill(x, y + height, x + width, y + height + 1, 0xFF1A1A1A);
    }
}
