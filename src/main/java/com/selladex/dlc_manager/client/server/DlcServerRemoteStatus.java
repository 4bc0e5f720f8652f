package com.selladex.dlc_manager.client.server;

/**
 * A server's remote download job as the API sends it (Gson; plain fields only). state is idle,
 * running, done, failed or canceled; currentName is resolved for the requested language.
 */
public class DlcServerRemoteStatus {
    public String state;
    /**
     * A count missing from the answer stays 0; a missing text stays null.
     */
    public int total;
    public int completed;
    public int failed;
    public String currentName;
    public String currentFile;
    /** 0 to 1 over all files of the job. */
    public float progress;
    public String error;
}
