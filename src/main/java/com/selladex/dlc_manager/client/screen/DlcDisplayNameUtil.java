package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.remote.DlcRedirectEntry;
import com.selladex.dlc_manager.core.DlcItem;
import com.selladex.dlc_manager.core.DlcRuntimeState;

import net.minecraft.client.Minecraft;

/**
 * The name a DLC item shows, with its markup kept (callers pass it to DlcTextFormatter).
 */
public final class DlcDisplayNameUtil {
    private DlcDisplayNameUtil() {
    }

    /**
     * The display name for the client language, then en_us, then the first one; without any, the
     * item's name, then its identifier. Never null.
     */
    public static String resolveDisplayName(DlcItem item) {
        if (item == null) {
            // This returns empty rather than null, so callers can parse and compare the result
            // without checks.
            return "";
        }
        // The empty default lets the blank check below fall through to the item's own names.
        String name = DlcRedirectEntry.resolveLocalized(item.getDisplayNames(), Minecraft.getInstance().options.languageCode, "");
        if (name != null && !name.isBlank()) {
            return name;
        }
        if (item.getName() != null && !item.getName().isBlank()) {
            return item.getName();
        }
        return item.getIdentifier() == null ? "" : item.getIdentifier();
    }

    /**
     * The display name of the listed item with this identifier; the identifier itself when no
     * listed item has it, as for a dependency that is not there.
     */
    public static String resolveDisplayName(String identifier) {
        // The item is looked up by its identifier, not by its id.
        DlcItem item = DlcRuntimeState.getItemByIdentifier(identifier);
        if (item != null) {
            return resolveDisplayName(item);
        }
        return identifier == null ? "" : identifier;
    }
}
