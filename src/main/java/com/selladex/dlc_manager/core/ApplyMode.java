package com.selladex.dlc_manager.core;

/**
 * How DlcApplier.apply finishes: RESTART_ONLY leaves the running game as it is, TRY_HOT_RELOAD
 * asks it to reload its packs when no change needs a restart.
 */
public enum ApplyMode {
    RESTART_ONLY,
    /**
     * Otherwise, as with RESTART_ONLY, no reload is asked for.
     */
    TRY_HOT_RELOAD
}
