/*
 * Declares the execution-trace operations: removing all traces or only unended ones, reading the
 * traces of a session, and inserting one trace.
 */
package com.instabug.apm.handler.executiontraces;

import androidx.annotation.Nullable;

import com.instabug.apm.cache.model.ExecutionTraceCacheModel;

import java.util.List;

public interface ExecutionTracesHandler {

    void removeAll();

    void removeUnEndedTraces();

    @Nullable
    List<ExecutionTraceCacheModel> getExecutionTracesForSession(String sessionId);

    boolean insertTrace(ExecutionTraceCacheModel trace);
}
