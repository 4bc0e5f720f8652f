/*
 * An immutable row of a list, in one of three shapes: a group header that carries a DlcType, a
 * path header that carries a label, its items and two layout flags, or a single item. Rows are
 * built only through the three static factories. Each factory fills just the fields its shape uses
 * and leaves the rest null or false, so a caller should check getType before reading the other
 * getters.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.server.DlcServerItem;
import com.selladex.dlc_manager.core.DlcType;

import java.util.List;

public class DlcServerListRow {
    public enum RowType {
        GROUP_HEADER,
        PATH_HEADER,
        ITEM
    }

    private final RowType type;
    private final String label;
    private final DlcType groupType;
    private final DlcServerItem item;
    /**
     * Set only for path headers; the constructor keeps the caller's list reference rather than a
     * copy, so later changes to that list show through getItems.
     */
    private final List<DlcServerItem> items;
    private final boolean rootPath;
    private final boolean hideTopSeparator;

    /**
     * Private, so every row goes through a factory and the three shapes stay consistent.
     */
    private DlcServerListRow(RowType type, String label, DlcType groupType, DlcServerItem item,
                             List<DlcServerItem> items, boolean rootPath, boolean hideTopSeparator) {
        this.type = type;
        this.label = label;
        this.groupType = groupType;
        this.item = item;
        this.items = items;
        this.rootPath = rootPath;
        this.hideTopSeparator = hideTopSeparator;
    }

    public static DlcServerListRow groupHeader(DlcType type) {
        return new DlcServerListRow(RowType.GROUP_HEADER, null, type, null, null, false, false);
    }

    /**
     * rootPath and hideTopSeparator are stored only here; group headers and item rows always
     * report false for both.
     */
    public static DlcServerListRow pathHeader(String label, List<DlcServerItem> items, boolean rootPath, boolean hideTopSeparator) {
        return new DlcServerListRow(RowType.PATH_HEADER, label, null, null, items, rootPath, hideTopSeparator);
    }

    public static DlcServerListRow item(DlcServerItem item) {
        return new DlcServerListRow(RowType.ITEM, null, null, item, null, false, false);
    }

    public RowType getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public DlcType getGroupType() {
        return groupType;
    }

    public DlcServerItem getItem() {
        return item;
    }

    public List<DlcServerItem> getItems() {
        return items;
    }

    public boolean isRootPath() {
        return rootPath;
    }

    public boolean shouldHideTopSeparator() {
        return hideTopSeparator;
    }
}
