package com.instabug.apm.cache.handler.executiontraces;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.apm.cache.model.ExecutionTraceCacheModel;

import java.util.List;

/**
 * Persists execution traces per session; unlike the dangling-trace handler, every insert is bound
 * to a session ID. The two trimTracesToLimit overloads differ in scope: one caps the whole table,
 * the other caps only the given session's traces and returns an int. getExecutionTracesForSession
 * may return null, so callers must handle null as well as an empty list.
 */
public interface ExecutionTracesCacheHandler {

    /**
     * Inserts a trace with session ID and returns true if the insertion was successful.
     *
     * @param sessionId            The session ID to associate with the trace.
     * @param trace     The trace to insert.
     * @return True if the insertion was successful, false otherwise.
     */
    boolean insertTrace(@NonNull String sessionId, @NonNull ExecutionTraceCacheModel trace);

    /**
     * Removes all execution traces from the cache.
     */
    void removeAll();

    /**
     * Removes all execution traces which have no end time from the cache.
     */
    void removeUnEndedTraces();

    /**
     * get all execution traces by the current sessionId from the cache.
     */
    @Nullable
    List<ExecutionTraceCacheModel> getExecutionTracesForSession(String currentSessionId);

    /**
     * Trims the traces table so that it contains no more traces than the given limit.
     *
     * @param limit The maximum number of traces to retain.
     */
    void trimTracesToLimit(long limit);

    /**
     * Trims the number of traces associated with a given session ID to the specified limit.
     *
     * @param sessionId The ID of the session to trim traces for.
     * @param limit     The maximum number of traces to keep for the session.
     */
    int trimTracesToLimit(String sessionId, long limit);
}
