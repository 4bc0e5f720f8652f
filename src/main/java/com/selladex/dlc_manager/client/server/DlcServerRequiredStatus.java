package com.selladex.dlc_manager.client.server;

/**
 * A server's required download job: the remote job's fields, and whether it was canceled.
 */
public class DlcServerRequiredStatus extends DlcServerRemoteStatus {
    /**
     * Kept beside state; it is false when the answer leaves it out.
     */
    public boolean canceled;
}
