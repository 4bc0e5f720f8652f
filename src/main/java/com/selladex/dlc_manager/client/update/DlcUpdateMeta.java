package com.selladex.dlc_manager.client.update;

/**
 * One applied update in the history, serialised as is by Gson (so plain fields only). from and to
 * are "base+dlc" labels; a from label is what rollbackTo takes to undo this update and all later
 * ones.
 */
public class DlcUpdateMeta {
    /**
     * Gson reads and writes these by name in history.json, so renaming a field loses that value
     * from existing histories.
     */
    String name;
    String from;
    String to;
    /** Epoch milliseconds. */
    long time;
    /** Undone by a rollback; dropped from the history when the next update is applied. */
    boolean rolledBack;

    public String getName() {
        return name;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }
}
