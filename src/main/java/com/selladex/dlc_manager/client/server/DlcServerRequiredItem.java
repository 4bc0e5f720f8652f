package com.selladex.dlc_manager.client.server;

/**
 * A required file on a server, as /api/required/list sends it. id is its .dc path under required/,
 * which the download, apply and uninstall calls take.
 */
public class DlcServerRequiredItem {
    public String id;
    public String identifier;
    public String name;
    public String fileName;
    /**
     * Separate flags; either one reads false when the answer leaves it out.
     */
    public boolean downloaded;
    public boolean installed;
}
