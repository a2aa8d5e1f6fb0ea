/*
 * Moves ended execution traces from the dangling store into the main traces cache in batches,
 * giving each one to either the last or the current session. The migrate entry point fetches a
 * batch, inserts every trace under the chosen session id, and adds to that session's trace count
 * when a metadata handler exists. It then removes the batch from the dangling store by its size,
 * and repeats until a fetch returns null or an empty list.
 */
package com.instabug.apm.cache.handler.executiontraces;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.instabug.apm.cache.handler.session.SessionMetaDataCacheHandler;
import com.instabug.apm.cache.model.ExecutionTraceCacheModel;
import com.instabug.apm.configuration.APMConfigurationProvider;
import com.instabug.library.model.common.Session;

import java.util.List;
import java.util.concurrent.Executor;

public class ExecutionTracesMigrationHandlerImpl implements ExecutionTracesMigrationHandler {
    @NonNull
    private final ExecutionTracesCacheHandler cacheHandler;
    @NonNull
    private final DanglingExecutionTracesCacheHandler danglingCacheHandler;
    @NonNull
    private final APMConfigurationProvider configurationProvider;
    @Nullable
    private final SessionMetaDataCacheHandler sessionMetaDataCacheHandler;

    public ExecutionTracesMigrationHandlerImpl(
            @NonNull ExecutionTracesCacheHandler cacheHandler,
            @NonNull DanglingExecutionTracesCacheHandler danglingCacheHandler,
            @NonNull APMConfigurationProvider configurationProvider,
            @NonNull Executor executor,
            @Nullable SessionMetaDataCacheHandler sessionMetaDataCacheHandler
    ) {
        this.cacheHandler = cacheHandler;
        this.danglingCacheHandler = danglingCacheHandler;
        this.configurationProvider = configurationProvider;
        this.sessionMetaDataCacheHandler = sessionMetaDataCacheHandler;
    }

    @Override
    public void migrate(@NonNull Session currentSession, @NonNull Session lastSession) {
        List<ExecutionTraceCacheModel> batch;
        // Read once before the loop, so every batch in one migration uses the same size limit.
        long executionTraceLimitRequest = configurationProvider.getExecutionTraceLimitPerRequest();

        // The loop stops on a null or empty batch; for example, with a limit of 50 and fetches
        // returning 50, 50, 20 and then an empty list, it runs four times.
        do {
            batch = getBatch(executionTraceLimitRequest);

            if (batch != null) {
                for (ExecutionTraceCacheModel trace : batch) {
                    if (shouldLinkToLastSession(trace))
                        migrate(trace, lastSession);
                    else
                        migrate(trace, currentSession);
                }

                // Runs only after every trace in the batch has been inserted, so removal never
                // comes before the copy.
                deleteBatch(batch);
            }
        } while (batch != null && batch.size() > 0);
    }

    @VisibleForTesting
    @Nullable
    List<ExecutionTraceCacheModel> getBatch(long limit) {
        return danglingCacheHandler.getEndedTraces(limit);
    }

    @VisibleForTesting
    void migrate(@NonNull ExecutionTraceCacheModel trace, @NonNull Session session) {
        cacheHandler.insertTrace(session.getId(), trace);
        // Keeps the session's trace total in step with each inserted trace; without a metadata
        // handler the trace is still inserted, only not counted.
        if (sessionMetaDataCacheHandler != null)
            sessionMetaDataCacheHandler.addToTracesTotalCount(session.getId(), 1);
    }

    @VisibleForTesting
    void deleteBatch(@NonNull List<ExecutionTraceCacheModel> executionTracesBatch) {
        // Removal is by count, not by trace identity: a batch of 20 asks the dangling store to
        // drop 20 ended traces.
        danglingCacheHandler.removeEndedTraces(executionTracesBatch.size());
    }

    // Traces that started in the foreground belong to the last session
    @VisibleForTesting
    boolean shouldLinkToLastSession(@NonNull ExecutionTraceCacheModel trace) {
        // Reduces to !startedInBackground(): a trace that started in the background goes to the
        // current session wherever it ended.
        return !trace.startedInBackground() && trace.endedInBackground() || !trace.startedInBackground() && !trace.endedInBackground();
    }
}
