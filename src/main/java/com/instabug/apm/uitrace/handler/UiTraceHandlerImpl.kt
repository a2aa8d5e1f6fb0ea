/*
 * Persists UI trace models to a cache and keeps per-session trace counts in step with it.
 * saveIfPossible inserts a model only once it has a session id, then marks it inserted. end
 * inserts or updates the model, and only on success records it in the session's total count once,
 * trims the session's traces to the per-request limit, records drops, clears the session's earlier
 * un-ended traces and trims the whole store. removeAll clears the trace cache and the session
 * counts together.
 */
package com.instabug.apm.uitrace.handler

import com.instabug.apm.cache.handler.session.SessionMetaDataCacheHandler
import com.instabug.apm.cache.handler.uitrace.UiTraceCacheHandler
import com.instabug.apm.cache.model.UiTraceCacheModel
import com.instabug.apm.configuration.APMConfigurationProvider
import com.instabug.apm.logger.internal.Logger

internal class UiTraceHandlerImpl(
    private val cacheHandler: UiTraceCacheHandler,
    private val metaDataCacheHandler: SessionMetaDataCacheHandler,
    private val configurationProvider: APMConfigurationProvider,
    private val logger: Logger
) : UiTraceHandler {

    // cache state flag 1: the trace has been inserted into the cache
    private val UiTraceCacheModel.inserted
        get() = cacheStateIncludes(1)

    // cache state flag 4: the session counts have been updated for this trace
    private val UiTraceCacheModel.countsUpdated
        get() = cacheStateIncludes(4)

    /**
     * Returns whether the model is now stored: a never-inserted model goes through saveIfPossible
     * and the result is read back from its inserted flag, while an inserted one succeeds only if
     * it has a session id and the update changes at least one row.
     */
    private fun UiTraceCacheModel.insertOrUpdate() = when {
        !inserted -> {
            saveIfPossible(this)
            this.inserted
        }

        sessionId != null -> cacheHandler.update(this) > 0

        else -> {
            logger.logSDKProtected("UITrace was not updated. APM session is null")
            false
        }
    }

    /**
     * Yields null and does nothing unless the model is inserted, its counts flag is unset and its
     * session id is non-null; trimming still runs even when the total-count update fails, but the
     * counts flag is then left unset so a later call can retry.
     */
    private fun UiTraceCacheModel.updateCountsAndTrim() = takeIf { it.inserted }
        ?.takeIf { !it.countsUpdated }
        ?.sessionId
        ?.let { sessionId ->
            if (metaDataCacheHandler.addToUITracesTotalCount(sessionId, 1))
                updateCacheState(4)

            // takeIf maps a drop count of zero or less to null, so 3 dropped traces add 3 to the
            // dropped count and 0 adds nothing.
            val droppedUITraces = cacheHandler.trimToLimit(
                sessionId,
                configurationProvider.uiTraceLimitPerRequest
            ).takeIf { it > 0 }

            if (droppedUITraces != null) {
                metaDataCacheHandler.addToUITracesDroppedCount(sessionId, droppedUITraces)
            }

            cacheHandler.clearPreviousUnEndedTraces(sessionId)

            // This overload takes no session id and runs last, after the per-session trim and
            // cleanup.
            cacheHandler.trimToLimit(
                configurationProvider.uiTraceStoreLimit
            )
        }


    override fun saveIfPossible(uiTraceCacheModel: UiTraceCacheModel) {
        uiTraceCacheModel
            .takeIf { it.sessionId != null }
            ?.takeIf { !it.inserted }
            ?.let { model ->
                val uid = cacheHandler.insert(model)

                // A result of -1 leaves the inserted flag unset, so a later call can try the
                // insert again.
                if (uid != -1L) {
                    uiTraceCacheModel.updateCacheState(1)
                }
            }
    }

    override fun end(cacheModel: UiTraceCacheModel) {
        // A trace that failed to persist is never counted or used to trigger trimming.
        if (cacheModel.insertOrUpdate()) {
            cacheModel.updateCountsAndTrim()
        } else {
            logger.logSDKProtected("Session meta data was not updated. Failed to update UITrace")
        }
    }

    override fun removeAll() {
        cacheHandler.removeAll()
        metaDataCacheHandler.resetUITracesCounts()
    }

    override fun removeUiHangs() {
        cacheHandler.removeUiHangs()
    }
}
