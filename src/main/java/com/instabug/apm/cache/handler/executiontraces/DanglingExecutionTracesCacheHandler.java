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
     * @param tracesResponse The trace response model to insert.
     * @return True if the insertion was successful, false otherwise.
     */
    boolean insertTrace(@NonNull ExecutionTraceCacheModel tracesResponse);

    /**
     * Retrieves the list of ended traces from the cache.
     *
     * @param toleranceTimestamp The timestamp to consider for determining "ended" traces.
     * @return The list of ended traces.
     */
    @Nullable
    List<ExecutionTraceCacheModel> getEndedTraces(long toleranceTimestamp);

    /**
     * Removes the ended traces from the cache.
     *
     * @param toleranceTimestamp The timestamp to consider for determining "ended" traces.
     */
    void removeEndedTraces(long toleranceTimestamp);

    /**
     * Removes all traces from the cache.
     */
    void removeAll();

    /**
     * Removes the un-ended traces from the cache.
     */
    void removeUnEndedTraces();
}
