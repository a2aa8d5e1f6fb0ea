package com.instabug.apm.cache.handler.executiontraces;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.apm.cache.model.ExecutionTraceCacheModel;

import java.util.List;

/**
 * An interface to handle the execution traces persistence cache
 */
public interface DanglingExecutionTracesCacheHandler {

    /**
     * Inserts a trace and returns true if the insertion was successful.
     *
     * @param trace The trace to insert.
     * @return True if the insertion was successful, false otherwise.
     */
    boolean insertTrace(@NonNull ExecutionTraceCacheModel trace);

    /**
     * Retrieves the oldest ended traces from the cache.
     *
     * @param count The number of ended traces to read (callers pass a count).
     * @return The list of ended traces.
     */
    @Nullable
    List<ExecutionTraceCacheModel> getEndedTraces(long count);

    /**
     * Removes the oldest ended traces from the cache.
     *
     * @param count The number of ended traces to remove (callers pass a count).
     */
    void removeEndedTraces(long count);

    /**
     * Removes all traces from the cache.
     */
    void removeAll();

    /**
     * Removes the un-ended traces from the cache.
     */
    void removeUnEndedTraces();
}
