/*
 * Takes the notice text once, in the language the client has when the screen is built, and wraps
 * it into markdown lines at each init. Render walks the lines from scrollIndex downwards, drawing
 * each one as a grey rule or as text scaled for headings, and stops before the button area. The
 * wheel moves scrollIndex by one line.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.core.DlcMarkdownRenderer;
import com.selladex.dlc_manager.core.DlcNoticeConfig;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Shows a notice's markdown contents for the client language, scrolling by line, with an OK button
 * that goes back to the parent screen.
 */
public class DlcNoticeScreen extends Screen {
    private final Screen parent;
    private final String contents;
    private List<FormattedCharSequence> lines = List.of();
    private int scrollIndex;

    public DlcNoticeScreen(Screen parent, DlcNoticeConfig notice) {
        super(Component.translatable("dlc_manager.notice.title"));
        this.parent = parent;
        // A null notice gives an empty text, so the screen still opens with only its title and
        // button.
        this.contents = notice == null ? "" : notice.getContents(Minecraft.getInstance().options.languageCode);
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("dlc_manager.notice.ok"), button -> onClose())
                .bounds(width / 2 - 60, height - 30, 120, 20).build());
        // Wrapped here, not in the constructor, because font and width are only known at init, and
        // a resize runs init again; 48 leaves a 24-pixel margin on each side.
        lines = DlcMarkdownRenderer.wrapMarkdown(font, contents, width - 48);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.drawCenteredString(font, title, width / 2, 12, 0xFFFFFF);
        int y = 32;
        // Stops once y reaches height - 40, so text never runs into the OK button at height - 30.
        for (int i = scrollIndex; i < lines.size() && y < height - 40; i++) {
            FormattedCharSequence line = lines.get(i);
            int lineHeight = DlcMarkdownRenderer.getLineHeight(font, line, font.lineHeight + 2, width - 48);
            if (DlcMarkdownRenderer.isHrLine(line)) {
                guiGraphics.fill(24, y + lineHeight / 2, width - 24, y + lineHeight / 2 + 1, 0xFF5A5A5A);
            } else {
                float scale = DlcMarkdownRenderer.getHeadingScale(font, line, width - 48);
                guiGraphics.pose().pushPose();
                guiGraphics.pose().scale(scale, scale, 1.0F);
                // The pose is scaled, so coordinates are divided by the scale: with scale 2 and y
                // 32 the text is drawn at 16, which the pose maps back to 32.
                guiGraphics.drawString(font, line, (int) (24 / scale), (int) (y / scale), 0xE6E6E6, false);
                guiGraphics.pose().popPose();
            }
            y += lineHeight;
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Wheel up gives a positive scrollY and moves back one line; the index stays in 0..size-1,
        // and an empty list keeps it at 0.
        scrollIndex = Math.max(0, Math.min(lines.size() - 1, scrollIndex - (int) Math.signum(scrollY)));
        return true;
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parent);
    }
}
