/*
 * Lists paths reported as missing before an update and lets the user force the update or cancel.
 * The paths are drawn as a scrollable list with a scrollbar. Force runs
 * DlcUpdateService.applyUpdates on a background thread and hands the result back through
 * Minecraft.execute. While that runs, both buttons are disabled and Escape and onClose do nothing.
 * A successful apply may lead first to a required or remote download screen; otherwise the flow
 * ends on a DlcUpdateResultScreen that returns to the parent.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.remote.DlcRemoteEntry;
import com.selladex.dlc_manager.client.remote.DlcRemoteManager;
import com.selladex.dlc_manager.client.required.DlcRequiredEntry;
import com.selladex.dlc_manager.client.required.DlcRequiredManager;
import com.selladex.dlc_manager.client.update.DlcUpdateService;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DlcUpdateMissingScreen extends Screen {
    private final Screen parent;
    private final DlcUpdateService.UpdateCheckResult updateResult;
    private final List<String> missingPaths;
    private Button forceButton;
    private Button cancelButton;
    private int scrollIndex;
    /**
     * Set once by startApply and never cleared here; the screen is replaced when the result
     * arrives.
     */
    private boolean applying;

    public DlcUpdateMissingScreen(Screen parent, DlcUpdateService.UpdateCheckResult updateResult, List<String> missingPaths) {
        super(Component.translatable("dlc_manager.update.missing_title"));
        this.parent = parent;
        this.updateResult = updateResult;
        // A null list is treated as no paths.
        this.missingPaths = missingPaths == null ? List.of() : missingPaths;
    }

    @Override
    protected void init() {
        int buttonWidth = 120;
        int buttonHeight = 20;
        int y = this.height - 40;
        forceButton = Button.builder(Component.translatable("dlc_manager.update.force"), button -> startApply())
                .bounds(this.width / 2 - buttonWidth - 6, y, buttonWidth, buttonHeight)
                .build();
        cancelButton = Button.builder(Component.translatable("dlc_manager.update.cancel"),
                        button -> Minecraft.getInstance().setScreen(parent))
                .bounds(this.width / 2 + 6, y, buttonWidth, buttonHeight)
                .build();
        addRenderableWidget(forceButton);
        addRenderableWidget(cancelButton);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        super.render(guiGraphics, mouseX, mouseY, partialTicks);
        int centerX = this.width / 2;
        int y = 20;
        int titleX = (this.width - this.font.width(getTitle())) / 2;
        guiGraphics.drawString(this.font, getTitle(), titleX, y, 0xFFFFFF, false);
        // Title at 20, description at 36, list from 48; mouseScrolled assumes that same 48.
        y += 16;
        guiGraphics.drawCenteredString(this.font, Component.translatable("dlc_manager.update.missing_desc"), centerX, y, 0xE6E6E6);
        y += 12;
        drawMissingList(guiGraphics, y);
    }

    private void drawMissingList(GuiGraphics guiGraphics, int startY) {
        int listTop = startY;
        // The list stops 70 pixels above the bottom, leaving room for the buttons at height - 40.
        int listBottom = this.height - 70;
        int lineHeight = 12;
        int totalLines = missingPaths.size();
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int maxScroll = Math.max(0, totalLines - maxVisible);
        // Clamped here as well, since a resize can shrink maxScroll below the stored index.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll;
        }
        int y = listTop;
        for (int i = scrollIndex; i < Math.min(totalLines, scrollIndex + maxVisible); i++) {
            String path = missingPaths.get(i);
            guiGraphics.drawString(this.font, "- " + path, 24, y, 0xE6E6E6, false);
            y += lineHeight;
        }
        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll);
    }

    private void drawScrollBar(GuiGraphics guiGraphics, int top, int bottom, int totalLines, int maxVisible, int maxScroll) {
        // No bar is drawn when every path fits.
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return;
        }
        int barX = this.width - 12;
        int barWidth = 4;
        // The bar's share of the track matches the visible share of the list, with a minimum of 12
        // pixels. With a 120-pixel track and 10 of 40 rows visible, the bar is 30 pixels; at index
        // 15 of maxScroll 30 it sits 45 pixels down the 90-pixel range.
        int barHeight = Math.max(12, (bottom - top) * maxVisible / totalLines);
        int trackHeight = bottom - top;
        int maxTrack = Math.max(1, trackHeight - barHeight);
        // The float division keeps the ratio from truncating to 0 before it is multiplied.
        int barY = top + (int) ((float) scrollIndex / maxScroll * maxTrack);
        guiGraphics.fill(barX, top, barX + barWidth, bottom, 0xFF2B2B2B);
        guiGraphics.fill(barX, barY, barX + barWidth, barY + barHeight, 0xFF6B6B6B);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // same list top as the layout in render
        int listTop = 48;
        int listBottom = this.height - 70;
        int lineHeight = 12;
        int totalLines = missingPaths.size();
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int maxScroll = Math.max(0, totalLines - maxVisible);
        // When the list fits, the event goes to the default handling instead of being consumed.
        if (maxScroll <= 0) {
            return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
        }
        int step = deltaY > 0 ? -1 : deltaY < 0 ? 1 : 0;
        // Clamped at both ends here, one row per event.
        scrollIndex = Math.max(0, Math.min(maxScroll, scrollIndex + step));
        return true;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return !applying;
    }

    @Override
    public void onClose() {
        if (applying) {
            return;
        }
        super.onClose();
    }

    private void startApply() {
        // Guards against a second click starting another apply thread.
        if (applying) {
            return;
        }
        applying = true;
        if (forceButton != null) {
            forceButton.active = false;
        }
        if (cancelButton != null) {
            cancelButton.active = false;
        }
        // The apply runs off the client thread so the screen keeps drawing; the result goes back
        // through execute so screen changes happen on the client thread.
        new Thread(() -> {
            DlcUpdateService.UpdateApplyResult result = DlcUpdateService.applyUpdates(updateResult.getUpdates(), true);
            Minecraft.getInstance().execute(() -> handleResult(result));
        }, "dlc-update-force").start();
    }

    private void handleResult(DlcUpdateService.UpdateApplyResult result) {
        // On failure no download prompt is considered.
        if (!result.isSuccess()) {
            Minecraft.getInstance().setScreen(new DlcUpdateResultScreen(parent, false,
                    Component.translatable("dlc_manager.update.failed")));
            return;
        }
        if (tryShowPostUpdateDownloads(result)) {
            return;
        }
        Minecraft.getInstance().setScreen(new DlcUpdateResultScreen(parent, true, Component.translatable("dlc_manager.update.success")));
    }

    /**
     * Returns true only when it has opened a download screen. Required downloads are checked
     * before remote ones. The required screen gets the parent and the result, while the remote
     * screen gets a success screen to show next.
     */
    private boolean tryShowPostUpdateDownloads(DlcUpdateService.UpdateApplyResult result) {
        if (result == null || !result.isSuccess()) {
            return false;
        }
        if (result.hasRequiredAdd()) {
            List<DlcRequiredEntry> missing = DlcRequiredManager.collectMissingDownloadsForPrompt();
            if (!missing.isEmpty()) {
                Minecraft.getInstance().setScreen(new DlcRequiredDownloadScreen(parent, missing, result));
                return true;
            }
        }
        if (result.hasRemoteAdd()) {
            List<DlcRemoteEntry> missing = DlcRemoteManager.collectMissing();
            if (!missing.isEmpty()) {
                Minecraft.getInstance().setScreen(new DlcRemoteDownloadScreen(createSuccessResultScreen(result), missing));
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the same success screen that handleResult shows when no download prompt applies.
     */
    private Screen createSuccessResultScreen(DlcUpdateService.UpdateApplyResult result) {
        Component message = Component.translatable("dlc_manager.update.success");
        return new DlcUpdateResultScreen(parent, true, message);
    }
}
