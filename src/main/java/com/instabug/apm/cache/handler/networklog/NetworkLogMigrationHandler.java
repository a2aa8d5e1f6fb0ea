package com.instabug.apm.cache.handler.networklog;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.instabug.library.model.common.Session;

/**
 * Moves dangling network logs into real sessions once those sessions are known.
 */
public interface NetworkLogMigrationHandler {

    /**
     * Migrate network logs to match provided session id
     *
     * @param currentSession     session to which logs executed in background should be linked
     * @param migrationReceiver session to which logs not executed in background should be linked
     */
    @WorkerThread
    void migrate(@NonNull Session currentSession, @NonNull Session migrationReceiver);

}
