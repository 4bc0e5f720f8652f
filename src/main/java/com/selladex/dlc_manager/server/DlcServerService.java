package com.selladex.dlc_manager.server;

import com.selladex.dlc_manager.client.update.DlcUpdateVersion;
import com.selladex.dlc_manager.core.DlcPathConfig;

public final class DlcServerService {
    private DlcServerService() {
    }

    /**
     * The installed pack version as "base+dlc" (the form DlcServerVersionUtil parses back), or ""
     * when the DLC root has no version.dc.
     */
    public static String getServerVersionLabel() {
        DlcUpdateVersion version = DlcUpdateVersion.load(DlcPathConfig.getDlcRoot());
        // With base 1.0.0 and dlc 1.2.0 this gives "1.0.0+1.2.0". An empty string means there is
        // no version.
        return version == null ? "" : version.getBase() + "+" + version.getDlc();
    }
}
