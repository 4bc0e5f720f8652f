package com.selladex.dlc_manager.client.server;

/**
 * A remote file missing on a server, as /api/remote/list sends it. key is its .dc path under
 * remote/, which /api/remote/download/start takes.
 */
public class DlcServerRemoteItem {
    /**
     * Gson leaves any field missing from the answer null.
     */
    public String key;
    public String identifier;
    public String name;
    public String fileName;
}
