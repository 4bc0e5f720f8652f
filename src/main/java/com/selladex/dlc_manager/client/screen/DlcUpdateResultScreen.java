/*
 * Shows the result of an update apply. A success message appears in green with restart-now and
 * restart-later buttons, and a failure message in red with a single back button. Restart now stops
 * the client. Restart later calls refreshData when the parent is a DlcUpdateManagerScreen, then
 * returns to the parent. The message is wrapped to the screen width minus 40 px, and a restart
 * hint is drawn below it only on success.
 */
package com.selladex.dlc_manager.client.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class DlcUpdateResultScreen extends Screen {
    private final Screen parent;
    private final boolean success;
    private final Component message;

    public DlcUpdateResultScreen(Screen parent, boolean success, Component message) {
        super(Component.translatable("dlc_manager.update.title"));
        this.parent = parent;
        this.success = success;
        this.message = message;
    }

    @Override
    protected void init() {
        int w = 120;
        int h = 20;
        int y = this.height - 40;
        if (success) {
            // Minecraft.stop shuts the client down, so the restart itself is left to the user.
            Button restartNow = Button.builder(Component.translatable("dlc_manager.restart_now"), b -> Minecraft.getInstance().stop())
                    .bounds(this.width / 2 - w - 6, y, w, h)
                    .build();
            Button restartLater = Button.builder(Component.translatable("dlc_manager.restart_later"), b -> {
                        // Only a manager parent is refreshed. Any other parent is simply shown
                        // again.
                        if (parent instanceof DlcUpdateManagerScreen dlcUpdateManagerScreen) {
                            dlcUpdateManagerScreen.refreshData();
                        }
                        Minecraft.getInstance().setScreen(parent);
                    })
                    .bounds(this.width / 2 + 6, y, w, h)
                    .build();
            this.addRenderableWidget(restartNow);
            this.addRenderableWidget(restartLater);
        } else {
            Button back = Button.builder(Component.translatable("gui.back"), b -> Minecraft.getInstance().setScreen(parent))
                    .bounds(this.width / 2 - w / 2, y, w, h)
                    .build();
            this.addRenderableWidget(back);
        }
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        int cx = this.width / 2;
        int y = 40;
        int titleX = (this.width - this.font.width(this.getTitle())) / 2;
        guiGraphics.drawString(this.font, this.getTitle(), titleX, y, 0xFFFFFF, false);
        y += 20;
        int color = success ? 0x9BE17A : 0xFF6B6B;
        // Each wrapped line is centred and drawn 10 px below the previous one, leaving 20 px
        // margins on each side.
        for (FormattedCharSequence line : this.font.split(message, this.width - 40)) {
            guiGraphics.drawCenteredString(this.font, line, cx, y, color);
            y += 10;
        }
        if (success) {
            // The extra 14 px separates the restart hint from the last message line.
            y += 14;
            guiGraphics.drawCenteredString(this.font, Component.translatable("dlc_manager.update.restart"), cx, y, 0xC8C8C8);
        }
    }
}
