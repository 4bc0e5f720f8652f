/*
 * Draws one row of the DLC list and runs the actions behind its buttons. Item rows get an on/off
 * toggle, path headers that are not the root path get a group enable/disable button, and redirect
 * rows get an open button. Their labels, positions and enabled flags are recomputed on every
 * render from each DlcItem's flags and DlcRuntimeState. A single enable goes alarm confirm, then
 * conflicts, then missing dependencies, then sets the item on and records an override. A group
 * enable checks conflicts, then dependencies, then alarms. Each prompt replaces the current
 * screen, restores it when answered, and asks the list screen to refresh.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState;
import com.selladex.dlc_manager.client.remote.DlcRedirectEntry;
import com.selladex.dlc_manager.client.text.DlcTextFormatter;
import com.selladex.dlc_manager.core.DlcItem;
import com.selladex.dlc_manager.core.DlcRuntimeState;

import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.button.ButtonGeneric;
import fi.dy.masa.malilib.gui.button.IButtonActionListener;
import fi.dy.masa.malilib.gui.widgets.WidgetListEntryBase;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.util.FormattedCharSequence;

public class DlcListEntry extends WidgetListEntryBase<DlcListRow> {
    /**
     * Colors are ARGB ints with alpha in the top byte, so the 0xFF values are opaque while the
     * separator and pending-background values are drawn translucent.
     */
    private static final int COLOR_GROUP = 0xFFBFD7FF;
    private static final int COLOR_PATH = 0xFF9AA7B1;
    private static final int COLOR_ITEM = 0xFFE6E6E6;
    private static final int COLOR_ENABLED = 0xFF7AC37A;
    private static final int COLOR_REDIRECT = 0xFFBFD7FF;
    private static final int COLOR_ENABLED_BAR = 0xFF4CAF50;
    private static final int COLOR_PENDING_BAR = 0xFFFFC24A;
    private static final int COLOR_PENDING_BG = 0xCC4C3410;
    private static final int COLOR_PENDING_BORDER = 0xFFFFC24A;
    private static final int COLOR_PENDING_TEXT = 0xFFFFE2A6;
    private static final int COLOR_GROUP_SEPARATOR = 0xCC6A88B8;
    private static final int COLOR_PATH_SEPARATOR = 0x887A8B9D;
    private static final int COLOR_ITEM_SEPARATOR = 0x33485460;

    private final DlcListRow row;
    /**
     * Position of this row in the whole list; a value of 0 suppresses the group separator so the
     * first row has no line above it.
     */
    private final int listIndex;
    private ButtonGeneric toggleButton;
    private ButtonGeneric groupToggleButton;
    private ButtonGeneric redirectButton;
    /**
     * Width and height of the group button, kept in fields because render recomputes the width
     * from the current label each frame.
     */
    private int groupToggleWidth;
    private int groupToggleHeight;
    /**
     * Time and mouse button of the last click on the item label, used to detect a double click; -1
     * means no click has been seen yet, so the very first click can never count as a double.
     */
    private long lastNameClickTime;
    private int lastNameClickButton = -1;
    /**
     * Two left clicks on the label at most this many milliseconds apart open the item's redirect.
     */
    private static final long DOUBLE_CLICK_INTERVAL_MS = 250L;

    public DlcListEntry(int x, int y, int width, int height, boolean isOdd, DlcListRow row, int listIndex) {
        super(x, y, width, height, row, listIndex);
        this.row = row;
        this.listIndex = listIndex;

        // Only these three row kinds get a button; group headers, redirect headers and the root
        // path header are drawn as text only.
        if (row.getType() == DlcListRow.RowType.ITEM) {
            createToggleButton(width, height, row.getItem());
        } else if (row.getType() == DlcListRow.RowType.REDIRECT_ITEM) {
            createRedirectButton(width, height, row.getRedirectEntry());
        } else if (row.getType() == DlcListRow.RowType.PATH_HEADER && !row.isRootPath()) {
            createGroupToggleButton(width, height, row.getItems());
        }
    }

    /**
     * Right-aligns a 64x18 button with a 6px margin. Example: x=0, width=300 gives bx=230; a 22px
     * row gives by=y+2.
     */
    private void createToggleButton(int width, int height, DlcItem item) {
        int buttonWidth = 64;
        int buttonHeight = 18;
        int bx = this.x + width - buttonWidth - 6;
        int by = getAlignedButtonY(this.y, height, buttonHeight);

        this.toggleButton = new ButtonGeneric(bx, by, buttonWidth, buttonHeight, getToggleLabel(item));
        this.addButton(this.toggleButton, new ToggleListener(item));
    }

    /**
     * No button is created for an empty or null item list, so groupToggleButton stays null and
     * render skips it.
     */
    private void createGroupToggleButton(int width, int height, List<DlcItem> items) {
        if (items == null || items.isEmpty()) {
            return;
        }

        // The button is at least 86px wide and otherwise the label width plus 8px padding per
        // side; a 90px label gives max(86, 106) = 106.
        this.groupToggleWidth = Math.max(86, Minecraft.getInstance().font.width(getGroupToggleState(items).label) + 16);
        this.groupToggleHeight = 16;
        // Placed left of the column used by the per-item toggle buttons
        int bx = this.x + width - this.groupToggleWidth - 6 - 64 - 6;
        // Example: a 22px row with the 16px button gives y+3 from centering, plus the 2px shift
        // from getGroupToggleButtonY, so y+5.
        int by = getGroupToggleButtonY(this.y, height, this.groupToggleHeight);

        this.groupToggleButton = new ButtonGeneric(bx, by, this.groupToggleWidth, this.groupToggleHeight, getGroupToggleState(items).label);
        this.addButton(this.groupToggleButton, new GroupToggleListener(items));
    }

    /**
     * A null entry leaves redirectButton null; render and the hit tests check for null before
     * using it.
     */
    private void createRedirectButton(int width, int height, DlcRedirectEntry entry) {
        if (entry == null) {
            return;
        }
        int buttonWidth = 64;
        int buttonHeight = 18;
        int bx = this.x + width - buttonWidth - 6;
        int by = getAlignedButtonY(this.y, height, buttonHeight);

        this.redirectButton = new ButtonGeneric(bx, by, buttonWidth, buttonHeight, Component.translatable("dlc_manager.redirect.open").getString());
        this.addButton(this.redirectButton, new RedirectListener(entry));
    }

    /**
     * Draws the row by type, lets the superclass draw the buttons, then hands a tooltip to
     * DlcTooltipContext when the mouse rests on the row but not on a button.
     */
    @Override
    public void render(int mouseX, int mouseY, boolean hovered, GuiGraphics guiGraphics) {
        if (row.getType() == DlcListRow.RowType.GROUP_HEADER) {
            drawGroupSeparator(guiGraphics);
            // The group type supplies a translation key, resolved here to the display text in the
            // current language.
            String label = Component.translatable(row.getGroupType().getDisplayKey()).getString();
            this.drawStringWithShadow(this.x + 6, this.y + 4, COLOR_GROUP, label, guiGraphics);
        } else if (row.getType() == DlcListRow.RowType.REDIRECT_HEADER) {
            drawGroupSeparator(guiGraphics);
            this.drawStringWithShadow(this.x + 6, this.y + 4, COLOR_REDIRECT, row.getLabel(), guiGraphics);
        } else if (row.getType() == DlcListRow.RowType.PATH_HEADER) {
            drawPathSeparator(guiGraphics);
            this.drawString(this.x + 10, this.y + 4, COLOR_PATH, row.getLabel(), guiGraphics);
            // The group state is recomputed each frame because item flags change through other
            // rows and prompts, so the label flips between enable and disable without rebuilding
            // the entry.
            if (this.groupToggleButton != null) {
                GroupToggleState state = getGroupToggleState(row.getItems());
                if (state.show) {
                    // Same sizing and placement as createGroupToggleButton, repeated because the
                    // label text and its width can change between frames.
                    this.groupToggleWidth = Math.max(86, Minecraft.getInstance().font.width(state.label) + 16);
                    int bx = this.x + this.width - this.groupToggleWidth - 6 - 64 - 6;
                    int by = getGroupToggleButtonY(this.y, this.height, this.groupToggleHeight);
                    this.groupToggleButton.setX(bx);
                    this.groupToggleButton.setY(by);
                    this.groupToggleButton.setWidth(this.groupToggleWidth);
                    this.groupToggleButton.setHeight(this.groupToggleHeight);
                    this.groupToggleButton.setDisplayString(state.label);
                    this.groupToggleButton.setEnabled(state.enabled);
                } else {
                    // Hide the button by moving it off-screen
                    this.groupToggleButton.setDisplayString("");
                    this.groupToggleButton.setEnabled(false);
                    this.groupToggleButton.setWidth(0);
                    this.groupToggleButton.setX(-10000);
                }
            }
        } else if (row.getType() == DlcListRow.RowType.REDIRECT_ITEM) {
            drawItemSeparator(guiGraphics);
            // The display name is chosen by the current game language code and may be empty when
            // the entry is null.
            DlcRedirectEntry entry = row.getRedirectEntry();
            String lang = Minecraft.getInstance().options.languageCode;
            String label = entry == null ? "" : entry.resolveDisplayName(lang);
            // Vertically centers one text line; a 22px row with a 9px line height gives y+6.
            int textY = this.y + (this.height - Minecraft.getInstance().font.lineHeight) / 2;
            guiGraphics.drawString(Minecraft.getInstance().font, DlcTextFormatter.parse(label), this.x + 10, textY, COLOR_ITEM, false);
            if (this.redirectButton != null) {
                // The button is repositioned every frame from the entry's current x and width,
                // keeping it right-aligned with a 6px margin.
                int bx = this.x + this.width - this.redirectButton.getWidth() - 6;
                int by = getAlignedButtonY(this.y, this.height, this.redirectButton.getHeight());
                this.redirectButton.setX(bx);
                this.redirectButton.setY(by);
            }
        } else if (row.getType() == DlcListRow.RowType.ITEM) {
            drawItemSeparator(guiGraphics);
            DlcItem item = row.getItem();
            // The dirty flag is recomputed from the baseline on every frame and written back to
            // the item, so it always mirrors DlcRuntimeState.isBaselineDifferent for the current
            // enabled value.
            boolean dirty = isDirty(item);
            item.setDirty(dirty);
            String displayName = DlcDisplayNameUtil.resolveDisplayName(item);
            int textY = this.y + (this.height - Minecraft.getInstance().font.lineHeight) / 2;
            // The amber pending bar takes precedence over the green enabled bar; a clean disabled
            // item gets no bar.
            if (dirty) {
                drawPendingAccent(guiGraphics);
            } else if (item.isEnabled()) {
                drawEnabledAccent(guiGraphics);
            }

            // Only dirty items show the pending badge; the name is drawn identically in both
            // branches.
            if (dirty) {
                guiGraphics.drawString(Minecraft.getInstance().font, DlcTextFormatter.parse(displayName), this.x + 10, textY, COLOR_ITEM, false);
                drawPendingBadge(guiGraphics, DlcMaLiLibScreen.getPendingSuffix(item));
            } else {
                guiGraphics.drawString(Minecraft.getInstance().font, DlcTextFormatter.parse(displayName), this.x + 10, textY, COLOR_ITEM, false);
            }
            if (this.toggleButton != null) {
                this.toggleButton.setDisplayString(getToggleLabel(item));
                boolean missing = DlcRuntimeState.hasMissingDependencies(item);
                boolean blocked = DlcPresetRuntimeState.isDlcBlocked(item.getIdentifier());
                // A blocked item's toggle is disabled in both directions; otherwise an enabled
                // item can always be turned off, while a disabled item can be turned on only if it
                // has no missing dependencies.
                this.toggleButton.setEnabled(!blocked && (item.isEnabled() || !missing));
            }
        }
        // Called after the custom drawing so the buttons are painted over the row text and badge.
        super.render(mouseX, mouseY, hovered, guiGraphics);

        // Tooltips appear only when the pointer is inside the row and not over any of its buttons.
        if (this.isMouseWithin(mouseX, mouseY) && !this.isMouseOverButton(mouseX, mouseY)) {
            if (row.getType() == DlcListRow.RowType.ITEM) {
                DlcItem item = row.getItem();
                Font font = Minecraft.getInstance().font;
                // Wrap width is the row width minus 20, clamped to 160..280; width 300 gives 280,
                // width 150 gives 160.
                int maxWidth = Math.max(160, Math.min(this.width - 20, 280));
                List<FormattedCharSequence> lines = this.buildTooltipLines(font, item, maxWidth);
                if (!lines.isEmpty()) {
                    DlcTooltipContext.set(lines, mouseX, mouseY);
                }
            } else if (row.getType() == DlcListRow.RowType.REDIRECT_ITEM) {
                DlcRedirectEntry entry = row.getRedirectEntry();
                String tip = entry == null ? null : entry.resolveTip(Minecraft.getInstance().options.languageCode);
                if (tip != null && !tip.isBlank()) {
                    Font font = Minecraft.getInstance().font;
                    int maxWidth = Math.max(160, Math.min(this.width - 20, 280));
                    ArrayList<FormattedCharSequence> lines = new ArrayList<>(DlcTextFormatter.splitMultiline(font, tip, maxWidth));
                    if (!lines.isEmpty()) {
                        DlcTooltipContext.set(lines, mouseX, mouseY);
                    }
                }
            }
        }
    }

    /**
     * Button clicks are handled first by the superclass; only then is a left double click on an
     * item's label considered, and only for items with a non-blank redirect URL.
     */
    @Override
    public boolean onMouseClicked(int mouseX, int mouseY, int mouseButton) {
        if (super.onMouseClicked(mouseX, mouseY, mouseButton)) {
            return true;
        }
        if (mouseButton == 0 && row.getType() == DlcListRow.RowType.ITEM) {
            DlcItem item = row.getItem();
            if (item == null || item.getRedirectUrl() == null || item.getRedirectUrl().isBlank()) {
                return false;
            }
            if (this.isMouseWithin(mouseX, mouseY) && !this.isMouseOverButton(mouseX, mouseY)) {
                if (this.isMouseOverItemLabel(mouseX, mouseY, item)) {
                    long now = System.currentTimeMillis();
                    // A double click needs the same mouse button as the previous label click and a
                    // gap of at most 250 ms; a click at 1000 ms following one at 800 ms qualifies.
                    boolean isDoubleClick = this.lastNameClickButton == mouseButton
                            && now - this.lastNameClickTime <= DOUBLE_CLICK_INTERVAL_MS;
                    this.lastNameClickTime = now;
                    this.lastNameClickButton = mouseButton;
                    if (isDoubleClick) {
                        // Resetting the time stops a third quick click from counting as another
                        // double click and opening the redirect twice.
                        this.lastNameClickTime = 0L;
                        this.openItemRedirect(item);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Both accents are a 3px vertical bar at the left edge, inset 2px from the row's top and
     * bottom.
     */
    private void drawPendingAccent(GuiGraphics guiGraphics) {
        guiGraphics.fill(this.x + 1, this.y + 2, this.x + 4, this.y + this.height - 2, COLOR_PENDING_BAR);
    }

    private void drawEnabledAccent(GuiGraphics guiGraphics) {
        guiGraphics.fill(this.x + 1, this.y + 2, this.x + 4, this.y + this.height - 2, COLOR_ENABLED_BAR);
    }

    /**
     * A 2px bar across the row, inset 2px on each side.
     */
    private void drawGroupSeparator(GuiGraphics guiGraphics) {
        if (this.listIndex > 0) {
            guiGraphics.fill(this.x + 2, this.y + 1, this.x + this.width - 2, this.y + 3, COLOR_GROUP_SEPARATOR);
        }
    }

    /**
     * The row itself decides whether the 1px line above a path header is hidden.
     */
    private void drawPathSeparator(GuiGraphics guiGraphics) {
        if (!row.shouldHideTopSeparator()) {
            guiGraphics.fill(this.x + 6, this.y + 1, this.x + this.width - 6, this.y + 2, COLOR_PATH_SEPARATOR);
        }
    }

    /**
     * A 1px line along the row's bottom edge, starting at the text indent of 10px.
     */
    private void drawItemSeparator(GuiGraphics guiGraphics) {
        guiGraphics.fill(this.x + 10, this.y + this.height - 1, this.x + this.width - 6, this.y + this.height, COLOR_ITEM_SEPARATOR);
    }

    /**
     * Centers a button vertically; integer division rounds down, so a 22px row and a 17px button
     * give rowY+2.
     */
    private int getAlignedButtonY(int rowY, int rowHeight, int buttonHeight) {
        return rowY + (rowHeight - buttonHeight) / 2;
    }

    /**
     * The group button sits 2px below the centered position.
     */
    private int getGroupToggleButtonY(int rowY, int rowHeight, int buttonHeight) {
        return getAlignedButtonY(rowY, rowHeight, buttonHeight) + 2;
    }

    /**
     * Draws a bordered label placed to the left of the toggle button; blank text draws nothing,
     * and surrounding whitespace is trimmed before measuring.
     */
    private void drawPendingBadge(GuiGraphics guiGraphics, String pendingText) {
        if (pendingText == null || pendingText.isBlank()) {
            return;
        }

        String label = pendingText.trim();
        Font font = Minecraft.getInstance().font;
        int textWidth = font.width(label);
        int badgeHeight = 14;
        int badgeWidth = textWidth + 10;
        // Example: toggle at x=230 gives a right edge of 224; a 40px label gives a 50px badge
        // starting at 174.
        int rightAnchor = this.toggleButton != null ? this.toggleButton.getX() - 6 : this.x + this.width - 6;
        int badgeX = rightAnchor - badgeWidth;
        int badgeY = this.y + (this.height - badgeHeight) / 2;

        // Background first, then four 1px border strips (top, bottom, left, right) drawn over it.
        guiGraphics.fill(badgeX, badgeY, badgeX + badgeWidth, badgeY + badgeHeight, COLOR_PENDING_BG);
        guiGraphics.fill(badgeX, badgeY, badgeX + badgeWidth, badgeY + 1, COLOR_PENDING_BORDER);
        guiGraphics.fill(badgeX, badgeY + badgeHeight - 1, badgeX + badgeWidth, badgeY + badgeHeight, COLOR_PENDING_BORDER);
        guiGraphics.fill(badgeX, badgeY, badgeX + 1, badgeY + badgeHeight, COLOR_PENDING_BORDER);
        guiGraphics.fill(badgeX + badgeWidth - 1, badgeY, badgeX + badgeWidth, badgeY + badgeHeight, COLOR_PENDING_BORDER);
        guiGraphics.drawString(font, label, badgeX + 5, badgeY + 3, COLOR_PENDING_TEXT, false);
    }

    /**
     * Checks every button this row may own; a hidden group button has width 0, so it never
     * matches.
     */
    private boolean isMouseOverButton(int mouseX, int mouseY) {
        if (this.toggleButton != null && this.isMouseOverButton(this.toggleButton, mouseX, mouseY)) {
            return true;
        }
        if (this.redirectButton != null && this.isMouseOverButton(this.redirectButton, mouseX, mouseY)) {
            return true;
        }
        return this.groupToggleButton != null && this.isMouseOverButton(this.groupToggleButton, mouseX, mouseY);
    }

    /**
     * Half-open bounds: the pixel at x+width or y+height is outside the button.
     */
    private boolean isMouseOverButton(ButtonGeneric button, int mouseX, int mouseY) {
        int bx = button.getX();
        int by = button.getY();
        int bw = button.getWidth();
        int bh = button.getHeight();
        return mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + bh;
    }

    /**
     * Recomputes the label's position and width exactly as render draws it, so only a click on the
     * visible name text counts.
     */
    private boolean isMouseOverItemLabel(int mouseX, int mouseY, DlcItem item) {
        if (item == null) {
            return false;
        }
        Font font = Minecraft.getInstance().font;
        String displayName = DlcDisplayNameUtil.resolveDisplayName(item);

        int textX = this.x + 10;
        int textY = this.y + (this.height - font.lineHeight) / 2;
        int textWidth = font.width(DlcTextFormatter.parse(displayName));
        return mouseX >= textX && mouseX < textX + textWidth
                && mouseY >= textY && mouseY < textY + font.lineHeight;
    }

    /**
     * The on label carries a formatting-code prefix, so the two states are told apart by color as
     * well as text.
     */
    private String getToggleLabel(DlcItem item) {
        return item.isEnabled()
                ? "§a" + Component.translatable("dlc_manager.toggle.on").getString()
                : Component.translatable("dlc_manager.toggle.off").getString();
    }

    /**
     * Opens a confirmation screen for the redirect URL with a notice in the current language,
     * returning to the current screen afterward; blank or null URLs do nothing.
     */
    private void openRedirect(DlcRedirectEntry entry) {
        if (entry == null || entry.getRedirectUrl() == null || entry.getRedirectUrl().isBlank()) {
            return;
        }
        Screen parent = Minecraft.getInstance().screen;
        String lang = Minecraft.getInstance().options.languageCode;
        String notice = entry.resolveNotice(lang);
        Minecraft.getInstance().setScreen(new DlcRedirectConfirmScreen(parent, entry.getRedirectUrl(), notice));
    }

    /**
     * Same confirmation as openRedirect but with an empty notice, since items have no notice text
     * here.
     */
    private void openItemRedirect(DlcItem item) {
        if (item == null || item.getRedirectUrl() == null || item.getRedirectUrl().isBlank()) {
            return;
        }
        Screen parent = Minecraft.getInstance().screen;
        Minecraft.getInstance().setScreen(new DlcRedirectConfirmScreen(parent, item.getRedirectUrl(), ""));
    }

    /**
     * Result of a single-item dependency check: display names for the prompt and the items to turn
     * on with it; the two lists are not index-aligned.
     */
    private static final class DependencyCheck {
        private final List<String> names;
        private final List<DlcItem> items;

        private DependencyCheck(List<String> names, List<DlcItem> items) {
            this.names = names;
            this.items = items;
        }
    }

    /**
     * Result of a single-item conflict check: display names and enabled items to turn off, added
     * in pairs so index i of each list refers to the same item.
     */
    private static final class ConflictCheck {
        private final List<String> names;
        private final List<DlcItem> items;

        private ConflictCheck(List<String> names, List<DlcItem> items) {
            this.names = names;
            this.items = items;
        }
    }

    /**
     * show=false means the button is hidden; label is empty in that case.
     */
    private static final class GroupToggleState {
        private final String label;
        private final boolean enabled;
        private final boolean show;

        private GroupToggleState(String label, boolean enabled, boolean show) {
            this.label = label;
            this.enabled = enabled;
            this.show = show;
        }
    }

    /**
     * Shared by the constructor, render and the listener so all three agree on the label. Enabling
     * wins: if at least one item could be turned on, the button offers enable even when others are
     * already on.
     */
    private static GroupToggleState getGroupToggleState(List<DlcItem> items) {
        if (items == null || items.isEmpty()) {
            return new GroupToggleState("", false, false);
        }

        // An item counts as eligible only when AllowEnableByAll is true, it has no missing
        // dependencies, presets do not block it, and it is currently off.
        boolean anyEligibleDisabled = items.stream().anyMatch(item -> item.AllowEnableByAll()
                && !DlcRuntimeState.hasMissingDependencies(item)
                && !DlcPresetRuntimeState.isDlcBlocked(item.getIdentifier())
                && !item.isEnabled());
        boolean anyEnabled = items.stream().anyMatch(DlcItem::isEnabled);

        // Example: items A (on) and B (off, eligible) give enable; if B were blocked by a preset,
        // the result would be disable because A is on.
        if (anyEligibleDisabled) {
            return new GroupToggleState(Component.translatable("dlc_manager.group.enable").getString(), true, true);
        }
        if (anyEnabled) {
            return new GroupToggleState(Component.translatable("dlc_manager.group.disable").getString(), true, true);
        }
        return new GroupToggleState("", false, false);
    }

    /**
     * Per-item toggle: turning off is immediate, while turning on goes through requestEnable and
     * its prompts.
     */
    private static final class ToggleListener implements IButtonActionListener {
        private final DlcItem item;

        private ToggleListener(DlcItem item) {
            this.item = item;
        }

        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            // Disabling also turns off what DlcRuntimeState reports as dependents and hidden
            // dependencies of the item.
            if (this.item.isEnabled()) {
                disableItemsWithDependents(List.of(this.item));
                updateToggleButtonLabel(button, this.item);
                this.item.setDirty(isDirty(this.item));
            } else {
                // Turning on is refused outright for a preset-blocked item, matching the disabled
                // toggle drawn in render.
                if (DlcPresetRuntimeState.isDlcBlocked(this.item.getIdentifier())) {
                    return;
                }
                requestEnable(this.item, button);
            }
        }
    }

    /**
     * Group button action; it re-reads the state at click time because flags may have changed
     * since the label was drawn.
     */
    static final class GroupToggleListener implements IButtonActionListener {
        private final List<DlcItem> items;

        GroupToggleListener(List<DlcItem> items) {
            this.items = items;
        }

        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            if (this.items == null || this.items.isEmpty()) {
                return;
            }

            // A click on a hidden or stale button does nothing.
            GroupToggleState state = getGroupToggleState(this.items);
            if (!state.show) {
                return;
            }

            boolean anyEligibleDisabled = this.items.stream().anyMatch(item -> item.AllowEnableByAll()
                    && !DlcRuntimeState.hasMissingDependencies(item)
                    && !DlcPresetRuntimeState.isDlcBlocked(item.getIdentifier())
                    && !item.isEnabled());

            if (anyEligibleDisabled) {
                // Repeats the eligibility test from getGroupToggleState to collect the concrete
                // items to turn on.
                List<DlcItem> targets = this.items.stream()
                        .filter(item -> item.AllowEnableByAll()
                                && !DlcRuntimeState.hasMissingDependencies(item)
                                && !DlcPresetRuntimeState.isDlcBlocked(item.getIdentifier())
                                && !item.isEnabled())
                        .toList();
                // Conflicts are checked among the targets and against what is already on, before
                // dependencies or alarms.
                DlcRuntimeState.ConflictBatchResult conflicts = DlcRuntimeState.collectConflicts(targets);
                if (!conflicts.getLines().isEmpty()) {
                    List<DlcItem> filteredTargets = filterConflictTargets(targets, conflicts);
                    // The filtered list is computed before the prompt, so accepting enables only
                    // targets not involved in a conflict.
                    showBatchConflictPrompt(conflicts.getLines(), () -> continueBatchEnable(filteredTargets));
                    return;
                }

                continueBatchEnable(targets);
            } else {
                // With nothing eligible to turn on, every item in the group is passed to the
                // disable path, including those already off.
                disableItemsWithDependents(this.items);
            }

            // The label is refreshed only when no prompt returned early; any prompt refreshes the
            // whole screen on its own when answered.
            if (button instanceof ButtonGeneric generic) {
                state = getGroupToggleState(this.items);
                generic.setDisplayString(state.label);
                generic.setEnabled(state.enabled);
            }
        }
    }

    /**
     * Not static, because it calls the instance method openRedirect on its enclosing row.
     */
    private class RedirectListener implements IButtonActionListener {
        private final DlcRedirectEntry entry;

        private RedirectListener(DlcRedirectEntry entry) {
            this.entry = entry;
        }

        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            DlcListEntry.this.openRedirect(this.entry);
        }
    }

    /**
     * Second and third batch steps: a dependency prompt if any target lacks dependencies,
     * otherwise an alarm prompt if any target is an alarm, otherwise the targets are turned on
     * directly.
     */
    private static void continueBatchEnable(List<DlcItem> targets) {
        if (targets == null || targets.isEmpty()) {
            return;
        }

        DlcRuntimeState.DependencyBatchResult deps = DlcRuntimeState.collectMissingDependencies(targets);
        if (!deps.getLines().isEmpty()) {
            Component scopeLabel = Component.translatable("dlc_manager.scope.group");
            showBatchDependencyPrompt(deps.getLines(), deps.getItemsToEnable(), targets, scopeLabel);
            return;
        }

        // All targets are enabled together after a single confirmation that lists every alarm
        // item.
        List<DlcItem> alarmItems = targets.stream().filter(DlcItem::isAlarm).toList();
        if (!alarmItems.isEmpty()) {
            showBatchAlarmPrompt(alarmItems, () -> setItemsEnabled(targets, true));
        } else {
            setItemsEnabled(targets, true);
        }
    }

    /**
     * True when the item's enabled value differs from the recorded baseline for its id.
     */
    private static boolean isDirty(DlcItem item) {
        return DlcRuntimeState.isBaselineDifferent(item.getId(), item.isEnabled());
    }

    /**
     * Uses the same label text as getToggleLabel; other button types are left unchanged.
     */
    private static void updateToggleButtonLabel(ButtonBase button, DlcItem item) {
        if (button instanceof ButtonGeneric generic) {
            generic.setDisplayString(item.isEnabled()
                    ? "§a" + Component.translatable("dlc_manager.toggle.on").getString()
                    : Component.translatable("dlc_manager.toggle.off").getString());
        }
    }

    /**
     * Alarm items first show a confirmation with their localized tooltip; the actual enable runs
     * only on confirm, followed by a list refresh.
     */
    private static void requestEnable(DlcItem item, ButtonBase button) {
        if (item == null) {
            return;
        }
        if (item.isAlarm()) {
            Screen returnScreen = Minecraft.getInstance().screen;
            String tip = resolveLocalized(item.getTooltips());
            // The current screen is captured so the alarm screen can return to it and so it can be
            // refreshed afterward.
            Minecraft.getInstance().setScreen(new DlcAlarmConfirmScreen(returnScreen, tip, () -> {
                attemptEnable(item, button);
                if (returnScreen instanceof DlcMaLiLibScreen screen) {
                    screen.refreshAfterStateChange();
                }
            }));
            return;
        }
        attemptEnable(item, button);
    }

    /**
     * Conflicts are checked before dependencies, so the user resolves conflicts first; each prompt
     * ends this call and resumes from its callback.
     */
    private static void attemptEnable(DlcItem item, ButtonBase button) {
        ConflictCheck conflicts = getConflicts(item);
        if (!conflicts.items.isEmpty()) {
            showConflictPrompt(item, conflicts, button);
            return;
        }

        DependencyCheck dependencies = getMissingDependencies(item);
        if (!dependencies.names.isEmpty()) {
            showDependencyPrompt(item, dependencies, button);
            return;
        }

        // Setting the override records the user's choice in DlcRuntimeState; isDirty then compares
        // it with the baseline.
        item.setEnabled(true);
        DlcRuntimeState.setOverride(item.getId(), true);
        updateToggleButtonLabel(button, item);
        item.setDirty(isDirty(item));
    }

    /**
     * Runs after the user agreed to turn off conflicting items; each round disables the current
     * conflicts and their dependents, then checks again.
     */
    private static void continueEnableAfterConflictResolution(DlcItem item, ButtonBase button) {
        // Bounded loop: disabling one conflict may reveal further conflicts
        int guard = 0;
        while (guard++ < 64) {
            ConflictCheck conflicts = getConflicts(item);
            if (conflicts.items.isEmpty()) {
                break;
            }
            disableItemsWithDependents(conflicts.items);
        }

        // Dependencies are checked only once conflicts are gone; that prompt enables the item
        // itself when accepted.
        DependencyCheck dependencies = getMissingDependencies(item);
        if (!dependencies.names.isEmpty()) {
            showDependencyPrompt(item, dependencies, button);
            return;
        }

        // Reached when there are no missing dependencies, possibly after the loop ran its full 64
        // rounds.
        item.setEnabled(true);
        DlcRuntimeState.setOverride(item.getId(), true);
        updateToggleButtonLabel(button, item);
        item.setDirty(isDirty(item));
    }

    /**
     * Picks text for the current language, falling back to en_us and then to the first value in
     * the map's iteration order; null or empty maps give "".
     */
    private static String resolveLocalized(Map<String, String> values) {
        if (values == null || values.isEmpty()) {
            return "";
        }
        String lang = Minecraft.getInstance().options.languageCode;
        if (values.containsKey(lang)) {
            return values.get(lang);
        }
        if (values.containsKey("en_us")) {
            return values.get("en_us");
        }
        return values.values().stream().findFirst().orElse("");
    }

    /**
     * Shows one confirmation for several alarm items; onConfirm runs only if the user confirms,
     * and the list screen is refreshed afterward.
     */
    private static void showBatchAlarmPrompt(List<DlcItem> alarmItems, Runnable onConfirm) {
        Screen returnScreen = Minecraft.getInstance().screen;
        String tip = buildBatchAlarmTip(alarmItems);
        // The screen that was open before the prompt is captured so it can be refreshed after the
        // action.
        Minecraft.getInstance().setScreen(new DlcAlarmConfirmScreen(returnScreen, tip, () -> {
            if (onConfirm != null) {
                onConfirm.run();
            }
            if (returnScreen instanceof DlcMaLiLibScreen screen) {
                screen.refreshAfterStateChange();
            }
        }));
    }

    /**
     * Builds one block per item, name then tip on the next line, blocks separated by a blank line.
     * Example: A with tip "x" and B without a tip gives "A\nx\n\nB".
     */
    private static String buildBatchAlarmTip(List<DlcItem> alarmItems) {
        if (alarmItems == null || alarmItems.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (DlcItem item : alarmItems) {
            if (item == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append("\n\n");
            }
            sb.append(DlcDisplayNameUtil.resolveDisplayName(item));
            String tip = resolveLocalized(item.getTooltips());
            if (tip != null && !tip.isBlank()) {
                sb.append("\n").append(tip);
            }
        }
        return sb.toString();
    }

    /**
     * Removes every target named on either side of a conflict line. Example: targets A, B, C and a
     * line (A, X) keep B and C. Null items are dropped; items with a null identifier are kept.
     */
    private static List<DlcItem> filterConflictTargets(List<DlcItem> targets, DlcRuntimeState.ConflictBatchResult conflicts) {
        if (targets == null || targets.isEmpty()) {
            return List.of();
        }

        Set<String> targetIds = new HashSet<>();
        for (DlcItem item : targets) {
            if (item != null && item.getIdentifier() != null && !item.getIdentifier().isBlank()) {
                targetIds.add(item.getIdentifier());
            }
        }
        // When no target has a non-blank identifier the result is empty.
        if (targetIds.isEmpty()) {
            return List.of();
        }

        if (conflicts == null || conflicts.getLines().isEmpty()) {
            return targets;
        }

        Set<String> skipped = new HashSet<>();
        // Conflict lines carry identifiers, which are compared directly with the targets'
        // identifiers.
        for (DlcRuntimeState.ConflictLine line : conflicts.getLines()) {
            String left = line.getLeftName();
            String right = line.getRightName();
            if (left != null && targetIds.contains(left)) {
                skipped.add(left);
            }
            if (right != null && targetIds.contains(right)) {
                skipped.add(right);
            }
        }

        if (skipped.isEmpty()) {
            return targets;
        }

        // Returns the original list when nothing is skipped; otherwise a new filtered list in the
        // original order.
        return targets.stream()
                .filter(item -> item != null && (item.getIdentifier() == null || !skipped.contains(item.getIdentifier())))
                .toList();
    }

    /**
     * Runs the batch dependency check on a one-item list and reshapes the result into display
     * names and items to enable.
     */
    private static DependencyCheck getMissingDependencies(DlcItem item) {
        DlcRuntimeState.DependencyBatchResult result = DlcRuntimeState.collectMissingDependencies(List.of(item));
        if (result.getLines().isEmpty()) {
            return new DependencyCheck(List.of(), List.of());
        }
        // A dependency named on several lines appears once, keeping first-seen order.
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (DlcRuntimeState.DependencyLine line : result.getLines()) {
            names.add(DlcDisplayNameUtil.resolveDisplayName(line.getDependencyName()));
        }
        return new DependencyCheck(new ArrayList<>(names), result.getItemsToEnable());
    }

    /**
     * The item's own identifier is excluded from the conflict set. Conflicting items that are not
     * currently enabled are dropped because there is nothing to disable. The missing dependencies
     * that the dependency prompt turns on with the item are checked with it.
     */
    private static ConflictCheck getConflicts(DlcItem item) {
        if (item == null) {
            return new ConflictCheck(List.of(), List.of());
        }
        // Example: item A with missing dependency D plans [A, D]; a line (D, E) adds both D and E,
        // and only those currently on, here E, are kept for disabling.
        List<DlcItem> planned = new ArrayList<>(List.of(item));
        planned.addAll(getMissingDependencies(item).items);
        DlcRuntimeState.ConflictBatchResult batch = DlcRuntimeState.collectConflicts(planned);
        if (batch.getLines().isEmpty()) {
            return new ConflictCheck(List.of(), List.of());
        }
        // Lines naming the root item on one side still contribute the other side's identifier.
        String rootId = item.getIdentifier();
        Set<String> conflictIds = new LinkedHashSet<>();
        for (DlcRuntimeState.ConflictLine line : batch.getLines()) {
            String left = line.getLeftName();
            String right = line.getRightName();
            if (left != null && !left.isBlank() && (rootId == null || !left.equals(rootId))) {
                conflictIds.add(left);
            }
            if (right != null && !right.isBlank() && (rootId == null || !right.equals(rootId))) {
                conflictIds.add(right);
            }
        }

        List<DlcItem> toDisable = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String identifier : conflictIds) {
            if (identifier == null || identifier.isBlank()) {
                continue;
            }
            // Identifiers with no known item are skipped as well.
            DlcItem conflictItem = DlcRuntimeState.getItemByIdentifier(identifier);
            if (conflictItem != null && conflictItem.isEnabled()) {
                toDisable.add(conflictItem);
                names.add(DlcDisplayNameUtil.resolveDisplayName(identifier));
            }
        }
        return new ConflictCheck(names, toDisable);
    }

    /**
     * Builds the prompt text from the joined names, followed by a dark red conflict word.
     */
    private static Component buildConflictPromptMessage(String list) {
        return Component.translatable("dlc_manager.conflict.prompt_prefix",
                DlcTextFormatter.parse(list))
                .append(Component.translatable("dlc_manager.conflict.word").withStyle(ChatFormatting.DARK_RED));
    }

    /**
     * One line per conflict pair, with both names parsed for formatting codes.
     */
    private static Component buildConflictLine(String left, String right) {
        return Component.translatable("dlc_manager.batch.conflicts_line_prefix",
                DlcTextFormatter.parse(left),
                DlcTextFormatter.parse(right))
                .append(Component.translatable("dlc_manager.conflict.word").withStyle(ChatFormatting.DARK_RED));
    }

    /**
     * Inserts a newline literal between lines; an empty list gives an empty component.
     */
    private static Component joinLines(List<Component> lines) {
        MutableComponent result = Component.empty();
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) {
                result = result.append(Component.literal("\n"));
            }
            result = result.append(lines.get(i));
        }
        return result;
    }

    /**
     * Turns each item on or off and records the matching override in DlcRuntimeState; null items
     * are skipped.
     */
    private static void setItemsEnabled(Collection<DlcItem> items, boolean enabled) {
        if (items == null || items.isEmpty()) {
            return;
        }
        for (DlcItem item : items) {
            if (item == null) {
                continue;
            }
            item.setEnabled(enabled);
            DlcRuntimeState.setOverride(item.getId(), enabled);
        }
    }

    /**
     * Gathers every item returned by collectDependentsRecursive for the inputs into one ordered
     * set, so an item reached through two inputs is processed once.
     */
    private static void disableItemsWithDependents(Collection<DlcItem> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        LinkedHashSet<DlcItem> toDisable = new LinkedHashSet<>();
        for (DlcItem item : items) {
            if (item == null) {
                continue;
            }
            toDisable.addAll(DlcRuntimeState.collectDependentsRecursive(item));
        }

        setItemsEnabled(toDisable, false);
        // Hidden dependencies are computed from the set just disabled, so this must run after the
        // first setItemsEnabled.
        Set<DlcItem> hiddenDeps = DlcRuntimeState.collectHiddenDependenciesToDisable(toDisable);
        setItemsEnabled(hiddenDeps, false);
    }

    /**
     * Lists each conflict pair and offers to skip the conflicting items and enable the rest; the
     * scroll position is remembered before leaving the list.
     */
    private static void showBatchConflictPrompt(List<DlcRuntimeState.ConflictLine> lines, Runnable onSkipConfirm) {
        List<Component> components = new ArrayList<>();
        for (DlcRuntimeState.ConflictLine line : lines) {
            components.add(buildConflictLine(
                    DlcDisplayNameUtil.resolveDisplayName(line.getLeftName()),
                    DlcDisplayNameUtil.resolveDisplayName(line.getRightName())
            ));
        }
        Component message = joinLines(components);
        Screen returnScreen = Minecraft.getInstance().screen;
        if (returnScreen instanceof DlcMaLiLibScreen screen) {
            screen.rememberListScroll();
        }
        Component title = Component.translatable("dlc_manager.batch.conflicts_title").withStyle(ChatFormatting.RED);
        // The callback restores the previous screen first, so any prompt opened by onSkipConfirm
        // sees the list screen as current and returns to it.
        Minecraft.getInstance().setScreen(new ConfirmScreen(accepted -> {
            Minecraft.getInstance().setScreen(returnScreen);
            if (!accepted) {
                return;
            }
            if (onSkipConfirm != null) {
                onSkipConfirm.run();
            }
            if (returnScreen instanceof DlcMaLiLibScreen screen) {
                screen.refreshAfterStateChange();
            }
        }, title, message, Component.translatable("dlc_manager.batch.conflicts_skip_enable"), Component.translatable("dlc_manager.confirm_no")));
    }

    /**
     * Lists each item with its missing dependency; accepting plans the dependencies together with
     * the targets and checks conflicts again before enabling.
     */
    private static void showBatchDependencyPrompt(List<DlcRuntimeState.DependencyLine> lines,
                                                  List<DlcItem> depsToEnable,
                                                  List<DlcItem> targets,
                                                  Component scopeLabel) {
        List<Component> components = new ArrayList<>();
        for (DlcRuntimeState.DependencyLine line : lines) {
            components.add(Component.translatable(
                    "dlc_manager.batch.dependencies_line",
                    DlcDisplayNameUtil.resolveDisplayName(line.getItemName()),
                    DlcDisplayNameUtil.resolveDisplayName(line.getDependencyName())
            ));
        }
        Component message = joinLines(components);
        Screen returnScreen = Minecraft.getInstance().screen;
        if (returnScreen instanceof DlcMaLiLibScreen screen) {
            screen.rememberListScroll();
        }
        Component title = Component.translatable("dlc_manager.batch.dependencies_title");
        Component enableLabel = Component.translatable("dlc_manager.batch.enable_deps", scopeLabel);
        Minecraft.getInstance().setScreen(new ConfirmScreen(accepted -> {
            Minecraft.getInstance().setScreen(returnScreen);
            if (!accepted) {
                return;
            }
            // Dependencies come first in the planned list, then the targets.
            ArrayList<DlcItem> planned = new ArrayList<>();
            if (depsToEnable != null) {
                planned.addAll(depsToEnable);
            }
            if (targets != null) {
                planned.addAll(targets);
            }
            DlcRuntimeState.ConflictBatchResult conflicts = DlcRuntimeState.collectConflicts(planned);
            if (!conflicts.getLines().isEmpty()) {
                // kept holds everything outside any conflict; filtered then also drops targets
                // whose missing dependencies were not all kept.
                List<DlcItem> kept = filterConflictTargets(planned, conflicts);
                // A target whose dependency is skipped for a conflict is skipped with it.
                List<DlcItem> filtered = kept.stream()
                        .filter(item -> kept.containsAll(getMissingDependencies(item).items)).toList();
                showBatchConflictPrompt(conflicts.getLines(), () -> {
                    if (!filtered.isEmpty()) {
                        continueBatchEnable(filtered);
                    }
                    if (returnScreen instanceof DlcMaLiLibScreen screen) {
                        screen.refreshAfterStateChange();
                    }
                });
                return;
            }
            // Every dependency is planned now, so this goes on to the alarm step.
            continueBatchEnable(planned);
            if (returnScreen instanceof DlcMaLiLibScreen screen) {
                screen.refreshAfterStateChange();
            }
        }, title, message, enableLabel, Component.translatable("dlc_manager.confirm_no")));
    }

    /**
     * Single-item dependency prompt; accepting turns on the listed dependencies and then the item,
     * recording an override for each.
     */
    private static void showDependencyPrompt(DlcItem item, DependencyCheck dependencies, ButtonBase button) {
        if (dependencies.names.isEmpty()) {
            return;
        }

        Screen returnScreen = Minecraft.getInstance().screen;
        if (returnScreen instanceof DlcMaLiLibScreen screen) {
            screen.rememberListScroll();
        }
        String list = String.join(", ", dependencies.names);
        Component message = Component.translatable("dlc_manager.dependency.prompt",
                DlcTextFormatter.parse(list));

        Minecraft.getInstance().setScreen(new ConfirmScreen(accepted -> {
            Minecraft.getInstance().setScreen(returnScreen);
            if (!accepted) {
                return;
            }

            // Dependencies are turned on before the item itself.
            for (DlcItem dep : dependencies.items) {
                dep.setEnabled(true);
                DlcRuntimeState.setOverride(dep.getId(), true);
            }
            item.setEnabled(true);
            DlcRuntimeState.setOverride(item.getId(), true);
            updateToggleButtonLabel(button, item);

            if (returnScreen instanceof DlcMaLiLibScreen screen) {
                screen.refreshAfterStateChange();
            }
        }, Component.translatable("dlc_manager.title"), message,
                Component.translatable("dlc_manager.dependency.enable"),
                Component.translatable("dlc_manager.confirm_no")));
    }

    /**
     * Single-item conflict prompt naming the enabled items that would be turned off.
     */
    private static void showConflictPrompt(DlcItem item, ConflictCheck conflicts, ButtonBase button) {
        if (conflicts.items.isEmpty()) {
            return;
        }
        Screen returnScreen = Minecraft.getInstance().screen;
        if (returnScreen instanceof DlcMaLiLibScreen screen) {
            screen.rememberListScroll();
        }
        String list = String.join(", ", conflicts.names);
        Component message = buildConflictPromptMessage(list);
        Minecraft.getInstance().setScreen(new ConfirmScreen(accepted -> {
            // Restores the list before continuing, so a dependency prompt opened by
            // continueEnableAfterConflictResolution returns to the list rather than to this
            // dialog.
            Minecraft.getInstance().setScreen(returnScreen);
            if (!accepted) {
                return;
            }
            continueEnableAfterConflictResolution(item, button);
            if (returnScreen instanceof DlcMaLiLibScreen screen) {
                screen.refreshAfterStateChange();
            }
        }, Component.translatable("dlc_manager.title"), message,
                Component.translatable("dlc_manager.conflict.resolve"),
                Component.translatable("dlc_manager.confirm_no")));
    }

    /**
     * Section order: tooltip text, redirect hint, preset blockers, missing dependencies, all
     * dependencies, conflicts; each section after the first is preceded by an empty line.
     */
    private List<FormattedCharSequence> buildTooltipLines(Font font, DlcItem item, int maxWidth) {
        ArrayList<FormattedCharSequence> lines = new ArrayList<>();
        String tooltip = this.getTooltipText(item);
        String redirectHint = null;
        // The hint is wrapped in formatting codes that color it and reset the style afterward.
        if (item.getRedirectUrl() != null && !item.getRedirectUrl().isBlank()) {
            redirectHint = "§b" + Component.translatable("dlc_manager.tooltip.double_click_redirect").getString() + "§r";
        }
        if (tooltip != null && !tooltip.isBlank()) {
            lines.addAll(DlcTextFormatter.splitMultiline(font, tooltip, maxWidth));
        } else if (redirectHint != null) {
            lines.addAll(DlcTextFormatter.splitMultiline(font, redirectHint, maxWidth));
        }
        // With a tooltip present the hint follows it after a blank line; without one the hint was
        // already added alone above.
        if (redirectHint != null && tooltip != null && !tooltip.isBlank()) {
            if (!lines.isEmpty()) {
                lines.add(FormattedCharSequence.EMPTY);
            }
            lines.addAll(DlcTextFormatter.splitMultiline(font, redirectHint, maxWidth));
        }
        // deps is the full transitive dependency list, while missing holds only identifiers
        // reported missing by DlcRuntimeState.
        List<String> deps = collectDependencyNamesRecursive(item);
        List<String> conflicts = item.getConflicts();
        Set<String> missing = DlcRuntimeState.collectMissingDependencyIdentifiers(item);
        List<String> presetBlockers = DlcPresetRuntimeState.getDlcBlockerNames(item.getIdentifier(),
                Minecraft.getInstance().options.languageCode);

        // Each preset blocker gets its own dark red line, wrapped to maxWidth.
        if (!presetBlockers.isEmpty()) {
            if (!lines.isEmpty()) {
                lines.add(FormattedCharSequence.EMPTY);
            }
            for (String blocker : presetBlockers) {
                Component line = Component.translatable("dlc_manager.preset.conflict", blocker)
                        .withStyle(ChatFormatting.DARK_RED);
                lines.addAll(font.split(line, maxWidth));
            }
        }

        if (!missing.isEmpty()) {
            if (!lines.isEmpty()) {
                lines.add(FormattedCharSequence.EMPTY);
            }
            Component missingLabel = Component.empty()
                    .append(Component.translatable("dlc_manager.tooltip.missing_dependencies").withStyle(ChatFormatting.RED))
                    .append(":");
            lines.addAll(font.split(missingLabel, maxWidth));
            for (String dep : missing) {
                lines.addAll(font.split(DlcTextFormatter.parse(DlcDisplayNameUtil.resolveDisplayName(dep)), maxWidth));
            }
        }
        if (deps != null && !deps.isEmpty()) {
            if (!lines.isEmpty()) {
                lines.add(FormattedCharSequence.EMPTY);
            }
            Component depLabel = Component.empty()
                    .append(Component.translatable("dlc_manager.tooltip.dependencies").withStyle(ChatFormatting.GOLD))
                    .append(":");
            lines.addAll(font.split(depLabel, maxWidth));
            for (String dep : deps) {
                lines.addAll(font.split(DlcTextFormatter.parse(DlcDisplayNameUtil.resolveDisplayName(dep)), maxWidth));
            }
        }
        if (conflicts != null && !conflicts.isEmpty()) {
            if (!lines.isEmpty()) {
                lines.add(FormattedCharSequence.EMPTY);
            }
            Component conflictLabel = Component.empty()
                    .append(Component.translatable("dlc_manager.tooltip.conflicts").withStyle(ChatFormatting.DARK_RED))
                    .append(":");
            lines.addAll(font.split(conflictLabel, maxWidth));
            for (String conflict : conflicts) {
                lines.addAll(font.split(DlcTextFormatter.parse(DlcDisplayNameUtil.resolveDisplayName(conflict)), maxWidth));
            }
        }
        return lines;
    }

    /**
     * Breadth-first walk of dependency identifiers. Example: A needs B, C and B needs C, D gives
     * [B, C, D]. Identifiers with no known item are listed but not expanded.
     */
    private static List<String> collectDependencyNamesRecursive(DlcItem item) {
        if (item == null) {
            return List.of();
        }
        LinkedHashSet<String> result = new LinkedHashSet<>();
        ArrayDeque<String> queue = new ArrayDeque<>();

        addDependencyNames(item.getDependencies(), result, queue);

        while (!queue.isEmpty()) {
            String name = queue.poll();
            if (name == null || name.isBlank()) {
                continue;
            }
            DlcItem depItem = DlcRuntimeState.getItemByIdentifier(name);
            if (depItem == null) {
                continue;
            }
            addDependencyNames(depItem.getDependencies(), result, queue);
        }
        return new ArrayList<>(result);
    }

    /**
     * Skips null and blank names.
     */
    private static void addDependencyNames(List<String> names, Set<String> result, ArrayDeque<String> queue) {
        if (names == null || names.isEmpty()) {
            return;
        }
        for (String name : names) {
            if (name == null || name.isBlank()) {
                continue;
            }
            // A name is queued only the first time it is added, which ends the walk on cyclic
            // dependencies.
            if (result.add(name)) {
                queue.add(name);
            }
        }
    }

    /**
     * Half-open bounds over the row's rectangle.
     */
    private boolean isMouseWithin(int mouseX, int mouseY) {
        return mouseX >= this.x && mouseX < this.x + this.width && mouseY >= this.y && mouseY < this.y + this.height;
    }

    /**
     * Same language fallback as resolveLocalized, but an empty map gives null and getTooltips must
     * not return null.
     */
    private String getTooltipText(DlcItem item) {
        Map<String, String> tips = item.getTooltips();
        if (tips.isEmpty()) {
            return null;
        }
        String lang = Minecraft.getInstance().options.languageCode;
        if (tips.containsKey(lang)) {
            return tips.get(lang);
        }
        if (tips.containsKey("en_us")) {
            return tips.get("en_us");
        }
        return tips.values().stream().findFirst().orElse(null);
    }

    /**
     * Resolves a pack file name to a repository id, trying "file/" plus the name, then the bare
     * name, then the first available id ending with the name; returns null if none matches.
     */
    static String resolvePackId(PackRepository repo, String fileName) {
        if (repo == null) {
            return null;
        }
        String fileId = "file/" + fileName;
        if (repo.isAvailable(fileId)) {
            return fileId;
        }
        if (repo.isAvailable(fileName)) {
            return fileName;
        }
        // Returns the first match in the repository's iteration order.
        for (String id : repo.getAvailableIds()) {
            if (!id.endsWith("/" + fileName) && !id.endsWith(fileName)) {
                continue;
            }
            return id;
        }
        return null;
    }
}
