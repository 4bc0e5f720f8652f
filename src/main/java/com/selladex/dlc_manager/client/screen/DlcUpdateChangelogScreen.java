/*
 * Shows a changelog string as wrapped markdown under a title, with one button that dismisses it.
 * init and resize rewrap the text to the current width through DlcMarkdownRenderer and reset the
 * scroll to the top. render then draws the window of lines that starts at scrollIndex; the mouse
 * wheel moves that index and drawing clamps it. The button, a left click on it and onClose all end
 * in finish, which runs the callback and then returns to the parent screen.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.core.DlcMarkdownRenderer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class DlcUpdateChangelogScreen extends Screen {
    private final Screen parent;
    private final String changelog;
    private final Runnable onDone;
    private Button okButton;
    /**
     * Starts empty, so a render before init draws no text.
     */
    private List<FormattedCharSequence> lines = List.of();
    private int scrollIndex;

    public DlcUpdateChangelogScreen(Screen parent, String changelog, Runnable onDone) {
        super(Component.translatable("dlc_manager.update.changelog_title"));
        this.parent = parent;
        this.changelog = changelog == null ? "" : changelog;
        this.onDone = onDone;
    }

    @Override
    protected void init() {
        int buttonWidth = 120;
        int buttonHeight = 20;
        // The button sits 40 pixels above the bottom, below the text area, which stops at height -
        // 60.
        int y = height - 40;
        okButton = Button.builder(Component.translatable("dlc_manager.update.changelog_button"), button -> finish())
                .bounds(width / 2 - buttonWidth / 2, y, buttonWidth, buttonHeight)
                .build();
        addRenderableWidget(okButton);
        rebuildLines();
    }

    @Override
    public void resize(Minecraft minecraft, int width, int height) {
        super.resize(minecraft, width, height);
        rebuildLines();
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        int y = 20;
        int titleX = (width - font.width(getTitle())) / 2;
        guiGraphics.drawString(font, getTitle(), titleX, y, 0xFFFFFF, false);
        y += 18;
        drawLines(guiGraphics, y);
    }

    private void drawLines(GuiGraphics guiGraphics, int startY) {
        int listTop = startY;
        int listBottom = height - 60;
        int lineHeight = font.lineHeight + 2;
        // Leaves a 24-pixel margin on each side and never drops below 40; rebuildLines wraps with
        // the same width.
        int maxWidth = Math.max(40, width - 48);
        // Counts rows at the base line height. For example, with height 240, startY 38 and a line
        // height of 11, (180 - 38) / 11 gives 12 rows, and 30 wrapped lines give a maxScroll of
        // 18.
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int totalLines = lines.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        // Clamped here because mouseScrolled bounds the index only from below, and a smaller
        // window can leave it past the end.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll;
        }
        int y = listTop;
        int end = Math.min(totalLines, scrollIndex + maxVisible);
        for (int i = scrollIndex; i < end; i++) {
            FormattedCharSequence line = lines.get(i);
            // A horizontal-rule line is drawn as a 1-pixel grey bar centred in its row instead of
            // as text.
            if (DlcMarkdownRenderer.isHrLine(line)) {
                int hrY = y + lineHeight / 2;
                guiGraphics.fill(24, hrY, width - 24, hrY + 1, 0xFF5A5A5A);
                y += lineHeight;
                continue;
            }
            float scale = DlcMarkdownRenderer.getHeadingScale(font, line, maxWidth);
            int drawHeight = DlcMarkdownRenderer.getLineHeight(font, line, lineHeight, maxWidth);
            // Scaling multiplies the coordinates too, so x and y are divided by the scale to land
            // at the same screen spot. At scale 1.5, y 60 is drawn at 40 in scaled space. The push
            // and pop keep the scale from reaching later lines.
            if (scale > 1.0F) {
                guiGraphics.pose().pushPose();
                guiGraphics.pose().scale(scale, scale, 1.0F);
                guiGraphics.drawString(font, line, (int) (24 / scale), (int) (y / scale), 0xE6E6E6, false);
                guiGraphics.pose().popPose();
            } else {
                guiGraphics.drawString(font, line, 24, y, 0xE6E6E6, false);
            }
            // Advances by the renderer's height for this line, so a heading row can take more than
            // lineHeight.
            y += drawHeight;
        }
    }

    private void rebuildLines() {
        int maxWidth = Math.max(40, width - 48);
        lines = DlcMarkdownRenderer.wrapMarkdown(font, changelog, maxWidth);
        // The old index refers to the previous wrapping, so scrolling restarts at the top.
        scrollIndex = 0;
    }

    private void finish() {
        if (onDone != null) {
            onDone.run();
            // If the callback has already opened another screen, that screen stays; the parent is
            // shown only while this screen is still current.
            if (Minecraft.getInstance().screen == this) {
                Minecraft.getInstance().setScreen(parent);
            }
            return;
        }
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public void onClose() {
        finish();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A left click over the button is handled here directly, before the button's own click
        // handling.
        if (button == 0 && okButton != null && okButton.isMouseOver(mouseX, mouseY)) {
            finish();
            return true;
        }
        if (okButton != null && okButton.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Scrolling moves one line per event, whatever the size of deltaY; a sideways one moves none.
        int step = deltaY > 0 ? -1 : deltaY < 0 ? 1 : 0;
        // the upper bound is clamped while drawing
        scrollIndex = Math.max(0, scrollIndex + step);
        return true;
    }
}
