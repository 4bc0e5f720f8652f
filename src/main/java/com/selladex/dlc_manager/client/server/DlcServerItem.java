package com.selladex.dlc_manager.client.server;

import java.util.List;
import java.util.Map;

/**
 * One DLC item of a server, as its /api/dlc/list sends it (Gson fills the fields by name). The
 * server list switches enabled and sends the changes by id.
 */
public class DlcServerItem {
    public String id;
    public String identifier;
    public String name;
    public Map<String, String> displayNames;
    public Map<String, String> tips;
    /** The API's spelling: mod, resource_pack, data_pack, tacz_pack or unknown. */
    public String type;
    public boolean enabled;
    /**
     * Gson leaves a list or map missing from the answer null, not empty.
     */
    public List<String> dependencies;
    public List<String> conflicts;
}
