package com.selladex.dlc_manager.core;

import java.util.Locale;

/**
 * The kinds of DLC package. The constant order is the group order in the scanner, the API and
 * the screens, and name().toLowerCase() is the id prefix, so renaming a constant orphans stored
 * states.
 */
public enum DlcType {
    MOD,
    RESOURCE_PACK,
    DATA_PACK,
    TACZ_PACK,
    UNKNOWN;

    /**
     * Gives "dlc_manager.type.resource_pack" for RESOURCE_PACK; it follows the constant name, as
     * the id prefix does.
     */
    public String getDisplayKey() {
        return "dlc_manager.type." + name().toLowerCase(Locale.ROOT);
    }
}
