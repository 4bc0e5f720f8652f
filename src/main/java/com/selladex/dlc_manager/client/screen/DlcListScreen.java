package com.selladex.dlc_manager.client.screen;

import fi.dy.masa.malilib.gui.widgets.WidgetListEntryBase;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The list part the two DLC list screens share: the rows that fit from the scroll position, between
 * the title and the button row, drawn with the tooltip after them; clicks go to the row under the
 * mouse, and the wheel moves a row at a time.
 */
abstract class DlcListScreen<R, E extends WidgetListEntryBase<R>> extends Screen {
    /**
     * The list starts below the title, which is drawn at y 8.
     */
    private static final int LIST_TOP = 24;
    protected final Screen parent;
    protected final List<R> rows = new ArrayList<>();
    final List<E> entries = new ArrayList<>();
    protected Component status;
    private int scrollIndex;

    protected DlcListScreen(Component title, Screen parent) {
        super(title);
        this.parent = parent;
    }

    protected abstract int heightOf(R row);

    protected abstract E createEntry(int x, int y, int width, int height, R row, int listIndex);

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // This is cleared first, so only an entry hovered this frame leaves a tooltip, and that
        // tooltip is drawn after everything else.
        DlcTooltipContext.clear();
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.drawCenteredString(font, title, width / 2, 8, 0xFFFFFF);
        for (E entry : entries) {
            entry.render(mouseX, mouseY, entry.isMouseOver(mouseX, mouseY), guiGraphics);
        }
        if (status != null) {
            guiGraphics.drawCenteredString(font, status, width / 2, height - 40, 0xFFFFA0);
        }
        DlcTooltipContext.render(guiGraphics, font);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        // A click can refresh the rows, so the entries are walked from a copy.
        for (E entry : List.copyOf(entries)) {
            if (entry.isMouseOver((int) mouseX, (int) mouseY)
                    && entry.onMouseClicked((int) mouseX, (int) mouseY, button)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The list moves one row per wheel notch whatever the scroll amount, and scrolling up
        // moves toward the top. The index may leave its range here; layoutEntries clamps it.
        scrollIndex -= (int) Math.signum(scrollY);
        layoutEntries();
        return true;
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parent);
    }

    /** The rows that fit, from the scroll position, which stops where the last row is in view. */
    protected void layoutEntries() {
        // This keeps the list clear of the status line at height - 40 and the buttons below it.
        int bottom = height - 44;
        int maxScroll = rows.size();
        int used = 0;
        // The loop walks back from the last row while rows still fit. For example, 232 pixels of
        // room fit the last 10 rows that are 22 high, so 30 rows allow scrolling to 20.
        while (maxScroll > 0 && used + heightOf(rows.get(maxScroll - 1)) <= bottom - LIST_TOP) {
            used += heightOf(rows.get(--maxScroll));
        }
        scrollIndex = Math.max(0, Math.min(scrollIndex, maxScroll));
        entries.clear();
        int y = LIST_TOP;
        // Only rows that fit whole are laid out.
        for (int i = scrollIndex; i < rows.size() && y + heightOf(rows.get(i)) <= bottom; i++) {
            // Each entry gets its index in the full list, not its place on screen.
            entries.add(createEntry(10, y, width - 20, heightOf(rows.get(i)), rows.get(i), i));
            y += heightOf(rows.get(i));
        }
    }
}
