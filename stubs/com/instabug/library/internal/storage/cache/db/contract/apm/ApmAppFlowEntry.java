// Stand-in for the core SDK (com.instabug.library), which can't be had: SQL of the app flow table (see DatabaseSchema).
package com.instabug.library.internal.storage.cache.db.contract.apm;

public final class ApmAppFlowEntry {
    private ApmAppFlowEntry() {
    }

    /** Deletes every flow; their attributes go with them (ON DELETE CASCADE). */
    public static final String DELETE_ALL = "DELETE FROM apm_flow";
}
