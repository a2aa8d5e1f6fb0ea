/*
 * Contract for starting APM session syncing and for deciding whether a sync is due.
 */
package com.instabug.apm.sync;

public interface APMSyncManager {
    void start();

    void start(boolean isTestingSync);

    boolean shouldSync();
}
