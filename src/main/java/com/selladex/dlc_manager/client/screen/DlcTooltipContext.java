package com.selladex.dlc_manager.client.screen;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.FormattedCharSequence;

/**
 * The tooltip of the list row under the mouse. Rows hand it over here instead of drawing it, so
 * that the list screen draws it after the whole list and no later row paints over it.
 */
public final class DlcTooltipContext {
    /**
     * Shared by all screens: only one tooltip at a time, and the last set in a frame wins.
     */
    private static List<FormattedCharSequence> lines;
    private static int mouseX;
    private static int mouseY;

    private DlcTooltipContext() {
    }

    public static void set(List<FormattedCharSequence> lines, int mouseX, int mouseY) {
        DlcTooltipContext.lines = lines;
        DlcTooltipContext.mouseX = mouseX;
        DlcTooltipContext.mouseY = mouseY;
    }

    /** Called before the list is drawn, so a tooltip never outlives the frame that set it. */
    public static void clear() {
        // Only the lines are cleared; the mouse position is unused without them.
        lines = null;
    }

    /** Draws the tooltip set during this frame, if any, and clears it. */
    public static void render(GuiGraphics guiGraphics, Font font) {
        if (lines != null && !lines.isEmpty()) {
            guiGraphics.renderTooltip(font, lines, mouseX, mouseY);
        }
        clear();
    }
}
