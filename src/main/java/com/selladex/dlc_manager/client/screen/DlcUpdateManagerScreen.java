/*
 * Holds the last update check and the applied history, both read through DlcUpdateService by
 * refreshData. init turns them into buttons: Apply, enabled only when updates are pending, and one
 * rollback button per visible history row, using the same reversed order and cut-off as render so
 * each button sits beside its row. A rollback goes through a confirmation, refreshes the data on
 * yes and returns to this screen, whose init then rebuilds the buttons.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.update.DlcUpdateMeta;
import com.selladex.dlc_manager.client.update.DlcUpdatePackage;
import com.selladex.dlc_manager.client.update.DlcUpdateService;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The installed version, the pending updates (Apply opens the update prompt) and the applied ones,
 * newest first, each with a button that rolls back to the version before it.
 */
public class DlcUpdateManagerScreen extends Screen {
    /**
     * Y of the history header; pending names are only drawn above it, and history rows start 12
     * pixels below it.
     */
    private static final int HISTORY_TOP = 100;
    private final Screen parent;
    private DlcUpdateService.UpdateCheckResult check;
    private List<DlcUpdateMeta> history;
    private Component status;

    public DlcUpdateManagerScreen(Screen parent) {
        super(Component.translatable("dlc_manager.update.manager_title"));
        this.parent = parent;
        refreshData();
    }

    /** Reads the update folder and the history again; the widgets follow at the next init. */
    public void refreshData() {
        check = DlcUpdateService.checkForUpdates();
        history = DlcUpdateService.listUpdateHistory();
    }

    @Override
    protected void init() {
        // The prompt receives the check from the last refresh.
        Button apply = addRenderableWidget(Button.builder(Component.translatable("dlc_manager.update.apply"),
                b -> Minecraft.getInstance().setScreen(new DlcUpdatePromptScreen(this, check))).bounds(10, height - 26, 120, 20).build());
        apply.active = check.hasUpdates();
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose())
                .bounds(width - 90, height - 26, 80, 20).build());
        // Walks the history from its last element backwards, as render does; with height 200, rows
        // sit at 112, 124, 136, 148 and 160 while below 170, so five buttons fit. Each button
        // starts one pixel above its text row and is 11 high.
        for (int i = 0; i < history.size() && HISTORY_TOP + 12 * (i + 1) < height - 30; i++) {
            DlcUpdateMeta meta = history.get(history.size() - 1 - i);
            addRenderableWidget(Button.builder(Component.translatable("dlc_manager.update.rollback"), b -> confirmRollback(meta))
                    .bounds(width - 90, HISTORY_TOP + 12 * (i + 1) - 1, 80, 11).build());
        }
    }

    private void confirmRollback(DlcUpdateMeta meta) {
        Minecraft.getInstance().setScreen(new ConfirmScreen(yes -> {
            if (yes) {
                // Rolls back to the version before this update, its from version.
                DlcUpdateService.UpdateRollbackResult result = DlcUpdateService.rollbackTo(meta.getFrom());
                status = result.isSuccess() ? Component.translatable("dlc_manager.update.rolled_back", result.getVersion())
                        : Component.translatable("dlc_manager.update.rollback_failed", result.getMessage());
                refreshData();
            }
            // Either answer comes back here; setScreen runs init again, which rebuilds the
            // rollback buttons from the refreshed history.
            Minecraft.getInstance().setScreen(this);
        }, title, Component.translatable("dlc_manager.update.rollback_confirm", meta.getFrom()),
                Component.translatable("dlc_manager.confirm_yes"), Component.translatable("dlc_manager.confirm_no")));
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.drawCenteredString(font, title, width / 2, 8, 0xFFFFFF);
        // With no current version recorded, 1.0.0+1.0.0 is shown.
        String installed = check.getCurrent() == null ? "1.0.0+1.0.0" : check.getCurrent().getBase() + "+" + check.getCurrent().getDlc();
        guiGraphics.drawCenteredString(font, Component.translatable("dlc_manager.update.current_full", installed), width / 2, 22, 0xC8C8C8);
        guiGraphics.drawString(font, Component.translatable("dlc_manager.update.pending"), 10, 40, 0xFFFFFF, false);
        int y = 52;
        for (DlcUpdatePackage pkg : check.getUpdates()) {
            // Names at or past the history header are skipped, but y keeps counting: from 52 in
            // steps of 12, four names fit (52 to 88).
            if (y < HISTORY_TOP) {
                guiGraphics.drawString(font, "- " + pkg.getName(), 16, y, 0xE6E6E6, false);
            }
            y += 12;
        }
        guiGraphics.drawString(font, Component.translatable("dlc_manager.update.history"), 10, HISTORY_TOP, 0xFFFFFF, false);
        y = HISTORY_TOP + 12;
        for (int i = history.size() - 1; i >= 0 && y < height - 30; i--, y += 12) {
            DlcUpdateMeta meta = history.get(i);
            guiGraphics.drawString(font, meta.getName() + ": " + meta.getFrom() + " -> " + meta.getTo(), 16, y, 0xE6E6E6, false);
        }
        if (status != null) {
            guiGraphics.drawCenteredString(font, status, width / 2, height - 40, 0xFFFFA0);
        }
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parent);
    }
}
