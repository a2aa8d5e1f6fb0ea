/*
 * Declares one worker-thread operation that moves stored execution traces into sessions, given the
 * current and last session.
 */
package com.instabug.apm.cache.handler.executiontraces;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.instabug.library.model.common.Session;

public interface ExecutionTracesMigrationHandler {
    @WorkerThread
    void migrate(@NonNull Session currentSession, @NonNull Session lastSession);
}
