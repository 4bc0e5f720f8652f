/*
 * Immutable value for one list line, built only through the five static factories; each factory
 * fixes the row type and fills just the fields that kind uses.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.remote.DlcRedirectEntry;
import com.selladex.dlc_manager.core.DlcItem;
import com.selladex.dlc_manager.core.DlcType;

import java.util.List;

/**
 * One row of the DLC manager list: a group header, a path header, an item, the redirect header or
 * a redirect. Only the fields of its own kind are set, and the rest stay null or false.
 */
public class DlcListRow {
    /**
     * heightOf in the list screen gives both header kinds 16 pixels and the other three kinds 22.
     */
    public enum RowType {
        GROUP_HEADER,
        PATH_HEADER,
        ITEM,
        REDIRECT_HEADER,
        REDIRECT_ITEM
    }

    private final RowType type;
    /**
     * Set for path headers (the folder) and for the redirect header only.
     */
    private final String label;
    private final DlcType groupType;
    private final DlcItem item;
    /**
     * The path header's items, the same list the item rows under it come from; it is stored as
     * given, not copied.
     */
    private final List<DlcItem> items;
    /**
     * For path headers: true when the folder's first item has no slash after the | in its id,
     * which makes it a root folder.
     */
    private final boolean rootPath;
    /**
     * For path headers: true for the first folder of a type, the one directly under the group
     * header.
     */
    private final boolean hideTopSeparator;
    private final DlcRedirectEntry redirectEntry;

    private DlcListRow(RowType type, String label, DlcType groupType, DlcItem item, List<DlcItem> items,
                       boolean rootPath, boolean hideTopSeparator, DlcRedirectEntry redirectEntry) {
        this.type = type;
        this.label = label;
        this.groupType = groupType;
        this.item = item;
        this.items = items;
        this.rootPath = rootPath;
        this.hideTopSeparator = hideTopSeparator;
        this.redirectEntry = redirectEntry;
    }

    public static DlcListRow groupHeader(DlcType type) {
        return new DlcListRow(RowType.GROUP_HEADER, null, type, null, null, false, false, null);
    }

    public static DlcListRow pathHeader(String label, List<DlcItem> items, boolean rootPath, boolean hideTopSeparator) {
        return new DlcListRow(RowType.PATH_HEADER, label, null, null, items, rootPath, hideTopSeparator, null);
    }

    public static DlcListRow item(DlcItem item) {
        return new DlcListRow(RowType.ITEM, null, null, item, null, false, false, null);
    }

    /** The label is drawn as given, so it comes already translated. */
    public static DlcListRow redirectHeader(String label) {
        return new DlcListRow(RowType.REDIRECT_HEADER, label, null, null, null, false, false, null);
    }

    /**
     * Only the entry is kept; the row has no label of its own.
     */
    public static DlcListRow redirectItem(DlcRedirectEntry entry) {
        return new DlcListRow(RowType.REDIRECT_ITEM, null, null, null, null, false, false, entry);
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

    public DlcItem getItem() {
        return item;
    }

    public List<DlcItem> getItems() {
        return items;
    }

    public boolean isRootPath() {
        return rootPath;
    }

    public boolean shouldHideTopSeparator() {
        return hideTopSeparator;
    }

    public DlcRedirectEntry getRedirectEntry() {
        return redirectEntry;
    }
}
