package com.selladex.dlc_manager.client.update;

import com.google.gson.JsonObject;
import com.selladex.dlc_manager.core.DcConfigIO;

/**
 * Reads an update manifest written as .dc text, by the shared .dc rules: [version], [file],
 * [file.add], [file.modify], [update.remote], [changelog] and so on become nested objects, values
 * such as {"appliedTarget": "mods/"} or ["a", "b"] are JSON literals.
 */
public final class DlcUpdateDcParser {
    private DlcUpdateDcParser() {
    }

    /**
     * Never throws; text that is not JSON always gives an object, so the manifest loader does not
     * fall back to reading it as JSON.
     */
    public static JsonObject parse(String text) {
        // Delegates entirely, so any change to .dc parsing in DcConfigIO changes how manifests are
        // read too.
        return DcConfigIO.parse(text);
    }
}
