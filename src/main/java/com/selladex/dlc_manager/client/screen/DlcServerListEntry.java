/*
 * Draws one row of a MaLiLib list of server DLC items, which is a group header, a path header with
 * a batch enable or disable button, or an item row with its own toggle. The constructor picks
 * which buttons to create from the row type. Each render call then rebuilds labels, enabled flags
 * and positions from the live `enabled` flags and from the screen's dirty and display-name
 * queries. A group-button click walks the dependency and conflict graphs through the screen's
 * identifier lookup and may show a confirmation screen. It then flips `enabled` flags and calls
 * `updateApplyState` on the screen. Identifiers are compared only after trimming and lowercasing.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState;
import com.selladex.dlc_manager.client.server.DlcServerItem;
import com.selladex.dlc_manager.client.text.DlcTextFormatter;
import com.selladex.dlc_manager.core.DlcType;

import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.button.ButtonGeneric;
import fi.dy.masa.malilib.gui.button.IButtonActionListener;
import fi.dy.masa.malilib.gui.widgets.WidgetListEntryBase;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Row, screen and index are fixed at construction. Only ITEM rows get `toggleButton`, and only
 * non-root PATH_HEADER rows with a non-empty item list get `groupToggleButton`, so either field
 * can stay null and every use checks for that.
 */
public class DlcServerListEntry extends WidgetListEntryBase<DlcServerListRow> {
    /**
     * Colours are ARGB ints with alpha in the top byte, so the 0xFF values are opaque, 0xCC about
     * 80% opaque, 0x88 about 53% and 0x33 about 20%.
     */
    private static final int COLOR_GROUP = 0xFFBFD7FF;             // 淡蓝色分组标题
    private static final int COLOR_PATH = 0xFF9AA7B1;              // 淡雅路径标签
    private static final int COLOR_ITEM = 0xFFE6E6E6;              // 柔和灰白
    private static final int COLOR_ENABLED = 0xFF7AC37A;           // 已启用文字色
    private static final int COLOR_ENABLED_BAR = 0xFF4CAF50;       // 已启用边条
    private static final int COLOR_PENDING_BAR = 0xFFFFC24A;       // 金橙色变更提示
    private static final int COLOR_PENDING_BG = 0xCC4C3410;        // 变更标记背景
    private static final int COLOR_PENDING_BORDER = 0xFFFFC24A;    // 变更标记边框
    private static final int COLOR_PENDING_TEXT = 0xFFFFE2A6;      // 变更标记文字
    private static final int COLOR_GROUP_SEPARATOR = 0xCC6A88B8;   // 分组分隔线
    private static final int COLOR_PATH_SEPARATOR = 0x887A8B9D;    // 淡蓝灰路径分隔线
    private static final int COLOR_ITEM_SEPARATOR = 0x33485460;    // 弱化条目分隔线

    private final DlcServerListRow row;
    private final DlcServerMaLiLibScreen screen;
    /**
     * Kept only so the group separator can be skipped on the first row, index 0.
     */
    private final int listIndex;
    private ButtonGeneric toggleButton;
    private ButtonGeneric groupToggleButton;
    /**
     * Recomputed on every render from the current label text; the height stays at the 16 set when
     * the button is created.
     */
    private int groupToggleWidth;
    private int groupToggleHeight;

    public DlcServerListEntry(int x, int y, int width, int height, boolean isOdd, DlcServerListRow row, int listIndex,
                              DlcServerMaLiLibScreen screen) {
        super(x, y, width, height, row, listIndex);
        this.row = row;
        this.screen = screen;
        this.listIndex = listIndex;

        // Root path headers fall through with no button, so their render path only draws the
        // separator and label.
        if (row.getType() == DlcServerListRow.RowType.ITEM) {
            createToggleButton(width, height, row.getItem());
        } else if (row.getType() == DlcServerListRow.RowType.PATH_HEADER && !row.isRootPath()) {
            createGroupToggleButton(width, height, row.getItems());
        }
    }

    private void createToggleButton(int width, int height, DlcServerItem item) {
        // The 64-pixel width and 6-pixel margin are also hard-coded in the group-button position
        // maths, so both places must change together. Example: x=0, width=300 gives bx=230; y=0,
        // height=22 gives by=2.
        int buttonWidth = 64;
        int buttonHeight = 18;
        int bx = this.x + width - buttonWidth - 6;
        int by = getAlignedButtonY(this.y, height, buttonHeight);

        toggleButton = new ButtonGeneric(bx, by, buttonWidth, buttonHeight, getToggleLabel(item));
        addButton(toggleButton, new ToggleListener(item));
    }

    private void createGroupToggleButton(int width, int height, List<DlcServerItem> items) {
        // With no items the button field stays null, so render never repositions or relabels
        // anything for this header.
        if (items == null || items.isEmpty()) {
            return;
        }

        GroupToggleState state = getGroupToggleState(items);
        // Keeps at least 86 pixels, otherwise the text width plus 8 pixels of padding on each
        // side.
        groupToggleWidth = Math.max(86, Minecraft.getInstance().font.width(state.label) + 16);
        groupToggleHeight = 16;
        // Skips the 64-pixel item-toggle column plus two 6-pixel gaps, so the group button sits
        // left of where item toggles line up. Example: width 300 and button width 86 gives bx =
        // 300-86-76 = 138.
        int bx = this.x + width - groupToggleWidth - 6 - 64 - 6;
        int by = getGroupToggleButtonY(this.y, height, groupToggleHeight);

        groupToggleButton = new ButtonGeneric(bx, by, groupToggleWidth, groupToggleHeight, state.label);
        addButton(groupToggleButton, new GroupToggleListener(items));
    }

    @Override
    public void render(int mouseX, int mouseY, boolean hovered, GuiGraphics guiGraphics) {
        if (row.getType() == DlcServerListRow.RowType.GROUP_HEADER) {
            drawGroupSeparator(guiGraphics);
            String label = Component.translatable(row.getGroupType().getDisplayKey()).getString();
            this.drawStringWithShadow(this.x + 6, this.y + 4, COLOR_GROUP, label, guiGraphics);
        } else if (row.getType() == DlcServerListRow.RowType.PATH_HEADER) {
            drawPathSeparator(guiGraphics);
            this.drawString(this.x + 10, this.y + 4, COLOR_PATH, row.getLabel(), guiGraphics);
            // The state is re-read every frame because item toggles and group clicks change
            // `enabled` flags between frames. A label of a different length therefore also shifts
            // the button's x.
            if (groupToggleButton != null) {
                GroupToggleState state = getGroupToggleState(row.getItems());
                if (state.show) {
                    groupToggleWidth = Math.max(86, Minecraft.getInstance().font.width(state.label) + 16);
                    int bx = this.x + this.width - groupToggleWidth - 6 - 64 - 6;
                    int by = getGroupToggleButtonY(this.y, this.height, groupToggleHeight);
                    groupToggleButton.setX(bx);
                    groupToggleButton.setY(by);
                    groupToggleButton.setWidth(groupToggleWidth);
                    groupToggleButton.setHeight(groupToggleHeight);
                    groupToggleButton.setDisplayString(state.label);
                    groupToggleButton.setEnabled(state.enabled);
                } else {
                    groupToggleButton.setDisplayString("");
                    groupToggleButton.setEnabled(false);
                    groupToggleButton.setWidth(0);
                    groupToggleButton.setX(-10000);
                }
            }
        } else if (row.getType() == DlcServerListRow.RowType.ITEM) {
            drawItemSeparator(guiGraphics);
            DlcServerItem item = row.getItem();
            // Pending changes take priority over enabled state, so a dirty row shows the amber bar
            // instead of the green one.
            boolean dirty = this.screen.isDirty(item);
            String displayName = this.screen.resolveDisplayName(item);
            // Centres the text vertically. Example: height 22 and line height 9 gives an offset of
            // (22-9)/2 = 6.
            int textY = this.y + (this.height - Minecraft.getInstance().font.lineHeight) / 2;
            if (dirty) {
                // 变更高亮左侧边条
                drawPendingAccent(guiGraphics);
            } else if (item.enabled) {
                drawEnabledAccent(guiGraphics);
            }
            // The badge is drawn after the name, so where the two overlap the badge is on top.
            if (dirty) {
                guiGraphics.drawString(Minecraft.getInstance().font, DlcTextFormatter.parse(displayName), this.x + 10, textY, COLOR_ITEM, false);
                drawPendingBadge(guiGraphics, this.screen.getPendingSuffix(item));
            } else {
                guiGraphics.drawString(Minecraft.getInstance().font, DlcTextFormatter.parse(displayName), this.x + 10, textY, COLOR_ITEM, false);
            }
            if (toggleButton != null) {
                toggleButton.setDisplayString(getToggleLabel(item));
                // Blocked DLCs keep a label that shows their state, but the button cannot be
                // clicked.
                boolean blocked = DlcPresetRuntimeState.isDlcBlocked(item.identifier);
                toggleButton.setEnabled(!blocked);
            }
        }

        // The base render draws the buttons after the row content above, so buttons cover accents
        // and badges.
        super.render(mouseX, mouseY, hovered, guiGraphics);

        // The tooltip is only set when the row is hovered but none of its buttons are, so button
        // hovers do not compete with it. It is handed to `DlcTooltipContext` rather than drawn
        // here.
        if (row.getType() == DlcServerListRow.RowType.ITEM && isMouseWithin(mouseX, mouseY) && !isMouseOverButton(mouseX, mouseY)) {
            DlcServerItem item = row.getItem();
            Font font = Minecraft.getInstance().font;
            // Clamps the width to 160..280. Example: width 150 gives min(130,280)=130, then
            // max(160,130)=160; width 400 gives 280.
            int maxWidth = Math.max(160, Math.min(this.width - 20, 280));
            List<FormattedCharSequence> lines = this.screen.buildTooltipLines(font, item, maxWidth);
            if (!lines.isEmpty()) {
                DlcTooltipContext.set(lines, mouseX, mouseY);
            }
        }
    }

    private void drawPendingAccent(GuiGraphics guiGraphics) {
        // 暖色条，与“已启用”的绿色区分
        guiGraphics.fill(this.x + 1, this.y + 2, this.x + 4, this.y + this.height - 2, COLOR_PENDING_BAR);
    }

    private void drawEnabledAccent(GuiGraphics guiGraphics) {
        // Uses the same 3-pixel strip as the pending accent, so only one of the two is ever
        // visible on a row.
        guiGraphics.fill(this.x + 1, this.y + 2, this.x + 4, this.y + this.height - 2, COLOR_ENABLED_BAR);
    }

    private void drawGroupSeparator(GuiGraphics guiGraphics) {
        // 大类分割线：独立淡线，避免与其他线混淆
        if (listIndex > 0) {
            guiGraphics.fill(this.x + 2, this.y + 1, this.x + this.width - 2, this.y + 3, COLOR_GROUP_SEPARATOR);
        }
    }

    private void drawPathSeparator(GuiGraphics guiGraphics) {
        // 路径分割线：更浅蓝灰，弱于大类
        if (!row.shouldHideTopSeparator()) {
            guiGraphics.fill(this.x + 6, this.y + 1, this.x + this.width - 6, this.y + 2, COLOR_PATH_SEPARATOR);
        }
    }

    /**
     * One pixel on the row's bottom edge, inset 10 pixels on the left to line up with the item
     * text.
     */
    private void drawItemSeparator(GuiGraphics guiGraphics) {
        // 条目分割线：最弱，做细微提示
        guiGraphics.fill(this.x + 10, this.y + this.height - 1, this.x + this.width - 6, this.y + this.height, COLOR_ITEM_SEPARATOR);
    }

    /**
     * Integer division rounds down, so an odd leftover pixel ends up below the button.
     */
    private int getAlignedButtonY(int rowY, int rowHeight, int buttonHeight) {
        // 按行居中对齐
        return rowY + (rowHeight - buttonHeight) / 2;
    }

    private int getGroupToggleButtonY(int rowY, int rowHeight, int buttonHeight) {
        // 在居中基础上整体下移 2 像素
        return getAlignedButtonY(rowY, rowHeight, buttonHeight) + 2;
    }

    /**
     * Blank or null text draws nothing. The badge's right edge sits 6 pixels left of the toggle
     * button, or 6 pixels inside the row when there is no button. Example: button at x=230 and
     * text width 40 gives rightAnchor 224, badgeWidth 50, badgeX 174.
     */
    private void drawPendingBadge(GuiGraphics guiGraphics, String pendingText) {
        if (pendingText == null || pendingText.isBlank()) {
            return;
        }

        String label = pendingText.trim();
        Font font = Minecraft.getInstance().font;
        int textWidth = font.width(label);
        int badgeHeight = 14;
        // The 10 pixels are 5 of padding on each side, matching the text drawn at badgeX + 5.
        int badgeWidth = textWidth + 10;
        int rightAnchor = toggleButton != null ? toggleButton.getX() - 6 : this.x + this.width - 6;
        int badgeX = rightAnchor - badgeWidth;
        int badgeY = this.y + (this.height - badgeHeight) / 2;

        // 带边框的变更标记
        guiGraphics.fill(badgeX, badgeY, badgeX + badgeWidth, badgeY + badgeHeight, COLOR_PENDING_BG);
        // Four 1-pixel strips (top, bottom, left, right) are painted over the filled background to
        // form the border.
        guiGraphics.fill(badgeX, badgeY, badgeX + badgeWidth, badgeY + 1, COLOR_PENDING_BORDER);
        guiGraphics.fill(badgeX, badgeY + badgeHeight - 1, badgeX + badgeWidth, badgeY + badgeHeight, COLOR_PENDING_BORDER);
        guiGraphics.fill(badgeX, badgeY, badgeX + 1, badgeY + badgeHeight, COLOR_PENDING_BORDER);
        guiGraphics.fill(badgeX + badgeWidth - 1, badgeY, badgeX + badgeWidth, badgeY + badgeHeight, COLOR_PENDING_BORDER);

        guiGraphics.drawString(font, label, badgeX + 5, badgeY + 3, COLOR_PENDING_TEXT, false);
    }

    /**
     * True if the pointer is over either button that exists; used only to suppress the row
     * tooltip.
     */
    private boolean isMouseOverButton(int mouseX, int mouseY) {
        if (toggleButton == null) {
            return groupToggleButton != null && isMouseOverButton(groupToggleButton, mouseX, mouseY);
        }
        if (isMouseOverButton(toggleButton, mouseX, mouseY)) {
            return true;
        }
        return groupToggleButton != null && isMouseOverButton(groupToggleButton, mouseX, mouseY);
    }

    private boolean isMouseOverButton(ButtonGeneric button, int mouseX, int mouseY) {
        int bx = button.getX();
        int by = button.getY();
        int bw = button.getWidth();
        int bh = button.getHeight();
        // Half-open bounds, so the pixel at x + width is outside and a zero-width button can never
        // be hit.
        return mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + bh;
    }

    private String getToggleLabel(DlcServerItem item) {
        // "§a" is Minecraft's legacy green colour code, applied only to the on label. A null item
        // gets the off label.
        return item != null && item.enabled
                ? "§a" + Component.translatable("dlc_manager.toggle.on").getString()
                : Component.translatable("dlc_manager.toggle.off").getString();
    }

    /**
     * Enabling wins whenever at least one non-blocked item is disabled. Otherwise, if anything is
     * enabled (blocked items included), the button offers disabling. If neither holds, the button
     * is hidden. Example: all items enabled except one blocked disabled item gives the disable
     * label.
     */
    private GroupToggleState getGroupToggleState(List<DlcServerItem> items) {
        if (items == null || items.isEmpty()) {
            return new GroupToggleState("", false, false);
        }
        boolean anyEligibleDisabled = items.stream()
                .anyMatch(item -> item != null
                        && !DlcPresetRuntimeState.isDlcBlocked(item.identifier)
                        && !item.enabled);
        boolean anyEnabled = items.stream().anyMatch(item -> item != null && item.enabled);
        if (anyEligibleDisabled) {
            return new GroupToggleState(Component.translatable("dlc_manager.group.enable").getString(), true, true);
        }
        if (anyEnabled) {
            return new GroupToggleState(Component.translatable("dlc_manager.group.disable").getString(), true, true);
        }
        return new GroupToggleState("", false, false);
    }

    private boolean isMouseWithin(int mouseX, int mouseY) {
        return mouseX >= this.x && mouseX < this.x + this.width && mouseY >= this.y && mouseY < this.y + this.height;
    }

    /**
     * Returns every text an item could be matched on: identifier, name, all display-name and tip
     * values, and the raw type. A recognised type also adds its canonical id, so type "Resource"
     * adds both "Resource" and "resource". Null item gives an empty list, and null parts are
     * skipped.
     */
    public static List<String> getFilterStrings(DlcServerItem item) {
        if (item == null) {
            return List.of();
        }

        List<String> result = new ArrayList<>();
        if (item.identifier != null) {
            result.add(item.identifier);
        }
        if (item.name != null) {
            result.add(item.name);
        }
        if (item.displayNames != null) {
            result.addAll(item.displayNames.values());
        }
        if (item.tips != null) {
            result.addAll(item.tips.values());
        }
        if (item.type != null) {
            result.add(item.type);
            DlcType mapped = screenType(item);
            if (mapped != null) {
                result.add(typeId(mapped));
            }
        }
        return result;
    }

    /**
     * Returns the DlcType whose canonical id equals the type ignoring case, or null when none
     * matches. For example, "resource_pack" matches nothing.
     */
    private static DlcType screenType(DlcServerItem item) {
        if (item == null || item.type == null) {
            return null;
        }
        String type = item.type.toLowerCase();
        for (DlcType dlcType : DlcType.values()) {
            if (typeId(dlcType).equalsIgnoreCase(type)) {
                return dlcType;
            }
        }
        return null;
    }

    private static String typeId(DlcType type) {
        // A switch expression over an enum without a default must cover every constant, so adding
        // a DlcType constant breaks compilation until a case is added here.
        return switch (type) {
            case MOD -> "mod";
            case RESOURCE_PACK -> "resource";
            case DATA_PACK -> "data";
            case TACZ_PACK -> "tacz";
            case UNKNOWN -> "other";
        };
    }

    /**
     * Passes the clicked button to the screen together with the item, so the screen handles the
     * toggle itself.
     */
    private class ToggleListener implements IButtonActionListener {
        private final DlcServerItem item;

        private ToggleListener(DlcServerItem item) {
            this.item = item;
        }

        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            screen.handleToggle(item, (ButtonGeneric) button);
        }
    }

    /**
     * Holds the header's item list captured at construction; every click re-evaluates that same
     * list.
     */
    class GroupToggleListener implements IButtonActionListener {
        private final List<DlcServerItem> items;

        GroupToggleListener(List<DlcServerItem> items) {
            this.items = items;
        }

        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            if (items == null || items.isEmpty()) {
                return;
            }
            // Re-checked at click time, because the flags may have changed since the last frame; a
            // hidden state does nothing.
            GroupToggleState state = getGroupToggleState(items);
            if (!state.show) {
                return;
            }

            // Uses the same test as `getGroupToggleState`, so the branch taken always matches the
            // label shown.
            boolean anyEligibleDisabled = items.stream()
                    .anyMatch(item -> item != null
                            && !DlcPresetRuntimeState.isDlcBlocked(item.identifier)
                            && !item.enabled);

            if (anyEligibleDisabled) {
                // Only non-blocked disabled items are enabled; blocked ones stay off even in an
                // enable click.
                List<DlcServerItem> targets = items.stream()
                        .filter(item -> item != null
                                && !DlcPresetRuntimeState.isDlcBlocked(item.identifier)
                                && !item.enabled)
                        .toList();
                // Both batches are computed from the flags as they are before any change, and
                // conflicts are handled first. Accepting the conflict prompt disables the
                // conflicts and their dependents, then enables dependencies and targets without a
                // second dependency prompt.
                DependencyBatch deps = collectDependencies(targets);
                ConflictBatch conflicts = collectConflicts(targets);
                if (!conflicts.names.isEmpty()) {
                    Component message = Component.translatable("dlc_manager.conflict.prompt_prefix",
                            DlcTextFormatter.parse(String.join(", ", conflicts.names)));
                    // Returns to the list screen before changing anything, and on cancel nothing
                    // is changed at all.
                    Minecraft.getInstance().setScreen(new ConfirmScreen(accepted -> {
                        Minecraft.getInstance().setScreen(screen);
                        if (accepted) {
                            screen.disableItemsWithDependents(conflicts.items);
                            enableItems(deps.missingItems, targets);
                        }
                    }, Component.translatable("dlc_manager.conflict.word"), message,
                            Component.translatable("dlc_manager.conflict.resolve"), Component.translatable("gui.cancel")));
                    // Returning here skips the immediate button refresh below; the label then
                    // catches up on the next render.
                    return;
                }
                if (!deps.names.isEmpty()) {
                    Component message = Component.translatable("dlc_manager.dependency.prompt",
                            DlcTextFormatter.parse(String.join(", ", deps.names)));
                    Minecraft.getInstance().setScreen(new ConfirmScreen(accepted -> {
                        Minecraft.getInstance().setScreen(screen);
                        if (accepted) {
                            enableItems(deps.missingItems, targets);
                        }
                    }, Component.translatable("dlc_manager.dependency.enable"), message,
                            Component.translatable("dlc_manager.dependency.enable"), Component.translatable("gui.cancel")));
                    return;
                }
                // No conflicts and no missing dependencies, so enabling happens without a prompt.
                enableItems(deps.missingItems, targets);
            } else {
                // The whole item list is passed, blocked items included; the screen also disables
                // their dependents.
                screen.disableItemsWithDependents(items);
                screen.updateApplyState();
            }

            // 刷新按钮状态，避免必须重新打开才更新
            if (button instanceof ButtonGeneric generic) {
                state = getGroupToggleState(items);
                generic.setDisplayString(state.label);
                generic.setEnabled(state.enabled);
            }
        }

        /**
         * Sets flags directly, missing dependencies first and then targets. Dependency ids that
         * did not resolve to an item were only named in the prompt and are not enabled.
         */
        private void enableItems(List<DlcServerItem> missing, List<DlcServerItem> targets) {
            if (missing != null) {
                for (DlcServerItem item : missing) {
                    if (item != null) {
                        item.enabled = true;
                    }
                }
            }
            for (DlcServerItem item : targets) {
                if (item != null) {
                    item.enabled = true;
                }
            }
            screen.updateApplyState();
        }

        /**
         * Breadth-first walk from the targets through declared dependencies. `plannedIds` stops an
         * item from being queued twice and `visited` stops it from being expanded twice, so
         * dependency cycles end. A dependency counts as missing when it is unknown or disabled,
         * and each normalized id is recorded once. Example: A needs B (disabled) and B needs C
         * (enabled) gives missing [B]; C is still walked for its own dependencies.
         */
        private DependencyBatch collectDependencies(List<DlcServerItem> targets) {
            DependencyBatch batch = new DependencyBatch();
            if (targets == null || targets.isEmpty()) {
                return batch;
            }
            Set<String> plannedIds = new LinkedHashSet<>();
            Set<String> visited = new LinkedHashSet<>();
            ArrayDeque<DlcServerItem> queue = new ArrayDeque<>();

            // 以待启用项为起点，逐层收集尚未启用的依赖
            for (DlcServerItem item : targets) {
                if (item == null || item.identifier == null) {
                    continue;
                }
                String key = normalizeIdentifier(item.identifier);
                // Targets with blank or duplicate keys are queued once at most.
                if (!key.isBlank() && plannedIds.add(key)) {
                    queue.add(item);
                }
            }
            while (!queue.isEmpty()) {
                DlcServerItem item = queue.poll();
                if (item == null || item.identifier == null) {
                    continue;
                }
                String itemKey = normalizeIdentifier(item.identifier);
                // Skips items already expanded, for example when two paths lead to the same
                // dependency.
                if (itemKey.isBlank() || !visited.add(itemKey)) {
                    continue;
                }
                if (item.dependencies == null || item.dependencies.isEmpty()) {
                    continue;
                }
                for (String depId : item.dependencies) {
                    if (depId == null || depId.isBlank()) {
                        continue;
                    }
                    String depKey = normalizeIdentifier(depId);
                    if (depKey.isBlank()) {
                        continue;
                    }
                    // The lookup uses the raw id, while de-duplication uses its normalized key.
                    DlcServerItem dep = screen.getItemByIdentifier(depId);
                    if (dep == null || !dep.enabled) {
                        if (batch.missingIds.add(depKey)) {
                            String name = screen.resolveDisplayName(dep);
                            // Falls back to the raw dependency id, so unknown dependencies still
                            // appear by id in the prompt.
                            if (name == null || name.isBlank()) {
                                name = depId;
                            }
                            batch.names.add(name);
                            if (dep != null) {
                                batch.missingItems.add(dep);
                            }
                        }
                    }
                    // Enabled dependencies are queued as well, since their own dependencies may be
                    // disabled.
                    if (dep != null && dep.identifier != null) {
                        String resolved = normalizeIdentifier(dep.identifier);
                        if (!resolved.isBlank() && plannedIds.add(resolved)) {
                            queue.add(dep);
                        }
                    }
                }
            }
            return batch;
        }

        /**
         * First builds the full plan with the same walk as `collectDependencies`, without
         * missing-checks: all targets and every reachable dependency, enabled or not. It then
         * reports enabled items that clash with the plan in either direction, each item at most
         * once.
         */
        private ConflictBatch collectConflicts(List<DlcServerItem> targets) {
            ConflictBatch batch = new ConflictBatch();
            if (targets == null || targets.isEmpty()) {
                return batch;
            }

            // 计算本次计划启用的集合：targets + 它们的依赖
            Set<String> plannedIds = new LinkedHashSet<>();
            Set<String> visited = new LinkedHashSet<>();
            ArrayDeque<DlcServerItem> queue = new ArrayDeque<>();
            List<DlcServerItem> planned = new ArrayList<>();

            for (DlcServerItem item : targets) {
                if (item == null || item.identifier == null) {
                    continue;
                }
                String key = normalizeIdentifier(item.identifier);
                if (!key.isBlank() && plannedIds.add(key)) {
                    queue.add(item);
                }
            }
            while (!queue.isEmpty()) {
                DlcServerItem item = queue.poll();
                if (item == null || item.identifier == null) {
                    continue;
                }
                String itemKey = normalizeIdentifier(item.identifier);
                if (itemKey.isBlank() || !visited.add(itemKey)) {
                    continue;
                }
                // Only items that resolved and passed the `visited` check join `planned`, so
                // unknown dependency ids never add conflicts.
                planned.add(item);
                if (item.dependencies != null) {
                    for (String depId : item.dependencies) {
                        if (depId == null || depId.isBlank()) {
                            continue;
                        }
                        DlcServerItem dep = screen.getItemByIdentifier(depId);
                        if (dep != null && dep.identifier != null) {
                            String depKey = normalizeIdentifier(dep.identifier);
                            if (!depKey.isBlank() && plannedIds.add(depKey)) {
                                queue.add(dep);
                            }
                        }
                    }
                }
            }
            // Checked once the plan is complete, so a dependency that a later target brings in
            // counts as planned.
            for (DlcServerItem item : planned) {
                // 计划项自身声明的冲突：冲突项当前已启用且不在计划内时提示
                if (item.conflicts != null && !item.conflicts.isEmpty()) {
                    for (String conflictId : item.conflicts) {
                        if (conflictId == null || conflictId.isBlank()) {
                            continue;
                        }
                        String conflictKey = normalizeIdentifier(conflictId);
                        // A conflict with something that is itself in the plan is ignored, since
                        // both are being enabled together.
                        if (conflictKey.isBlank() || plannedIds.contains(conflictKey)) {
                            continue;
                        }
                        DlcServerItem conflict = screen.getItemByIdentifier(conflictId);
                        // Disabled conflict targets are not reported; `conflictIds` also
                        // de-duplicates across both passes.
                        if (conflict != null && conflict.enabled && batch.conflictIds.add(conflictKey)) {
                            batch.names.add(screen.resolveDisplayName(conflict));
                            batch.items.add(conflict);
                        }
                    }
                }
            }

            // 已启用项若声明与计划启用项冲突，同样提示
            for (DlcServerItem existing : screen.getItemsSnapshot()) {
                // Second pass, over the screen's current items: enabled items outside the plan
                // that themselves declare a conflict with any planned id.
                if (existing == null || existing.identifier == null || existing.identifier.isBlank()) {
                    continue;
                }
                if (existing.enabled) {
                    String existingKey = normalizeIdentifier(existing.identifier);
                    if (!existingKey.isBlank() && !plannedIds.contains(existingKey)) {
                        if (existing.conflicts == null || existing.conflicts.isEmpty()) {
                            continue;
                        }
                        // One matching declared conflict is enough, so the loop stops at the first
                        // hit.
                        boolean hit = false;
                        for (String conflictId : existing.conflicts) {
                            if (conflictId == null || conflictId.isBlank()) {
                                continue;
                            }
                            String conflictKey = normalizeIdentifier(conflictId);
                            if (!conflictKey.isBlank() && plannedIds.contains(conflictKey)) {
                                hit = true;
                                break;
                            }
                        }
                        if (hit && batch.conflictIds.add(existingKey)) {
                            batch.names.add(screen.resolveDisplayName(existing));
                            batch.items.add(existing);
                        }
                    }
                }
            }

            return batch;
        }
    }

    /**
     * Null becomes an empty string, which every caller treats as blank and skips. Example: "
     * Foo:Bar " becomes "foo:bar". Locale.ROOT keeps lowercasing independent of the user's locale.
     */
    private static String normalizeIdentifier(String identifier) {
        if (identifier == null) {
            return "";
        }
        return identifier.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Every construction in this file passes the same value for `enabled` and `show`: true with a
     * label, or false with an empty label.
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
     * `names` can be longer than `missingItems`, because unknown dependency ids are named but have
     * no item to enable.
     */
    private static final class DependencyBatch {
        private final Set<String> missingIds = new LinkedHashSet<>();
        private final List<String> names = new ArrayList<>();
        private final List<DlcServerItem> missingItems = new ArrayList<>();
    }

    /**
     * `names` and `items` are filled together, so they stay parallel by index.
     */
    private static final class ConflictBatch {
        private final Set<String> conflictIds = new LinkedHashSet<>();
        private final List<String> names = new ArrayList<>();
        private final List<DlcServerItem> items = new ArrayList<>();
    }
}
