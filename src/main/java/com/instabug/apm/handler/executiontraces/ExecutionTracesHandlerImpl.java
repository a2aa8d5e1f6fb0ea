/*
 * Stores execution traces through cache handlers taken from the ServiceLocator when an instance is
 * created. With a current session, a trace goes into the regular cache under that session's id.
 * After a successful insert, the session's total count and dropped count are updated and the
 * stored traces are trimmed, first for the session and then across the whole store. Without a
 * session, the trace goes into the dangling cache instead. Removals clear both caches, and only
 * full removal also resets the session trace counters.
 */
package com.instabug.apm.handler.executiontraces;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.instabug.apm.cache.handler.executiontraces.DanglingExecutionTracesCacheHandler;
import com.instabug.apm.cache.handler.executiontraces.ExecutionTracesCacheHandler;
import com.instabug.apm.cache.handler.session.SessionMetaDataCacheHandler;
import com.instabug.apm.cache.model.ExecutionTraceCacheModel;
import com.instabug.apm.configuration.APMConfigurationProvider;
import com.instabug.apm.di.ServiceLocator;
import com.instabug.apm.handler.session.SessionHandler;
import com.instabug.apm.logger.internal.Logger;
import com.instabug.library.model.common.Session;

import java.util.List;

/**
 * Every method calls the caches synchronously, so callers should run off the main thread.
 */
@WorkerThread
public class ExecutionTracesHandlerImpl implements ExecutionTracesHandler {

    private ExecutionTracesCacheHandler executionTracesCacheHandler = ServiceLocator.getExecutionTracesCacheHandler();
    private DanglingExecutionTracesCacheHandler danglingExecutionTracesCacheHandler = ServiceLocator.getDanglingExecutionTracesCacheHandler();
    private Logger apmLogger = ServiceLocator.getApmLogger();
    private SessionHandler sessionHandler = ServiceLocator.getSessionHandler();
    /**
     * Can be null. Each use is guarded, so when it is null the counters are neither reset nor
     * updated and the per-session trim is skipped.
     */
    @Nullable
    private SessionMetaDataCacheHandler sessionMetaDataCacheHandler = ServiceLocator.getSessionMetaDataCacheHandler();
    private APMConfigurationProvider apmConfigurationProvider = ServiceLocator.getApmConfigurationProvider();

    @Override
    public void removeAll() {
        executionTracesCacheHandler.removeAll();
        danglingExecutionTracesCacheHandler.removeAll();
        if (sessionMetaDataCacheHandler != null) {
            sessionMetaDataCacheHandler.resetTracesCounts();
        }
    }

    @Override
    public void removeUnEndedTraces() {
        // Unlike removeAll, this leaves the session trace counters unchanged.
        executionTracesCacheHandler.removeUnEndedTraces();
        danglingExecutionTracesCacheHandler.removeUnEndedTraces();
    }

    @Override
    public @Nullable List<ExecutionTraceCacheModel> getExecutionTracesForSession(String sessionId) {
        return executionTracesCacheHandler.getExecutionTracesForSession(sessionId);
    }

    /**
     * This is public but not part of the interface; insertTrace calls it with the store-wide limit
     * after each successful insert.
     */
    public void trimTracesToLimit(long limit) {
        executionTracesCacheHandler.trimTracesToLimit(limit);
    }

    /**
     * Its return value is the number of traces dropped for the session, which insertTrace adds to
     * the dropped counter when it is positive.
     */
    private int trimTracesToLimit(String sessionId, long limit) {
        return executionTracesCacheHandler.trimTracesToLimit(sessionId, limit);
    }

    @Override
    public boolean insertTrace(ExecutionTraceCacheModel model) {
        Session currentSession = sessionHandler.getCurrentSession();
        if (currentSession != null) {
            boolean executionTraceInserted = executionTracesCacheHandler.insertTrace(currentSession.getId(), model);
            if (executionTraceInserted) {

                if (sessionMetaDataCacheHandler != null) {
                    sessionMetaDataCacheHandler.addToTracesTotalCount(currentSession.getId(), 1);
                    // The total count has already grown by one here. If this trim then reports 3
                    // removed traces, the dropped count grows by 3.
                    int droppedTracesCount = trimTracesToLimit(currentSession.getId(), apmConfigurationProvider.getExecutionTraceLimitPerRequest());
                    if (droppedTracesCount > 0) {
                        sessionMetaDataCacheHandler.addToTracesDroppedCount(currentSession.getId(), droppedTracesCount);
                    }
                }

                // This runs whether or not the metadata handler exists, so the store-wide limit
                // still applies when there are no counters.
                trimTracesToLimit(apmConfigurationProvider.getExecutionTraceStoreLimit());
            } else {
                // When the insert fails, the counters and trimming are skipped and false is
                // returned.
                apmLogger.logSDKProtected("Session meta data was not updated. Failed to insert custom" +
                        " trace " + model.getName());
            }
            return executionTraceInserted;
        } else {
            // With no current session, the trace is held in the dangling cache without touching
            // any counters or trimming.
            return danglingExecutionTracesCacheHandler.insertTrace(model);
        }
    }
}
