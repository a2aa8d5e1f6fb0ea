package com.instabug.apm.uitrace.handler

import com.instabug.apm.cache.handler.session.MetaDataCacheHandler
import com.instabug.apm.cache.handler.uitrace.UiTraceCacheHandler
import com.instabug.apm.cache.model.UiTraceCacheModel
import com.instabug.apm.configuration.ApmConfigurationProvider
import com.instabug.apm.logger.internal.InternalLogger

internal class UiTraceCacheUpdateHandler(
    private val cacheHandler: UiTraceCacheHandler,
    private val metaDataCacheHandler: MetaDataCacheHandler,
    private val configurationProvider: ApmConfigurationProvider,
    private val logger: InternalLogger,
) : UiTraceHandler {

    override fun saveIfPossible(uiTraceCacheModel: UiTraceCacheModel) {
        // Traces without an APM session or already flagged as cached are skipped, so each trace is
        // inserted at most once.
        uiTraceCacheModel
            .takeIf { model -> model.getApmSessionId() != null && !isCached(model) }
            ?.let { model ->
                val id = cacheHandler.insert(model)
                // insert returns -1 on failure; the flag is set only when a row was written, so a
                // failed insert can be retried on the next call.
                if (id != -1L) {
                    // flag 1 marks the trace as cached
                    uiTraceCacheModel.addFlag(1)
                }
            }
    }

    override fun end(cacheModel: UiTraceCacheModel) {
        when {
            // Session counts are touched only after the trace row itself was written or updated.
            isUpdatedInCache(cacheModel) -> updateCountsAndTrim(cacheModel)
            else -> logger.logWarning("Session meta data was not updated. Failed to update UITrace")
        }
    }

    private fun isCached(uiTraceCacheModel: UiTraceCacheModel): Boolean = uiTraceCacheModel.hasFlag(1)

    private fun isSynced(uiTraceCacheModel: UiTraceCacheModel): Boolean = uiTraceCacheModel.hasFlag(4)

    /**
     * updates ui trace data in db
     * @return true if successful
     */
    private fun isUpdatedInCache(uiTraceCacheModel: UiTraceCacheModel): Boolean = when {
        // A trace not yet in the db is inserted instead of updated; success is judged by the flag
        // saveIfPossible sets, since saveIfPossible returns nothing.
        !isCached(uiTraceCacheModel) ->
            saveIfPossible(uiTraceCacheModel).let { isCached(uiTraceCacheModel) }

        // An update counts as successful only when at least one row changed.
        uiTraceCacheModel.getApmSessionId() != null ->
            cacheHandler.update(uiTraceCacheModel) > 0

        else -> {
            logger.logWarning("UITrace was not updated. APM session is null")
            false
        }
    }

    /**
     * updates the session meta data counts of a cached UITrace
     * and trims the UITrace entries in db to the configured limits
     */
    private fun updateCountsAndTrim(uiTraceCacheModel: UiTraceCacheModel): Unit? = uiTraceCacheModel
        .takeIf { model -> isCached(model) }
        ?.let { model ->
            val targetModel = model.takeUnless { isSynced(it) } ?: return null
            // The synced flag guards the count: a trace already counted returns null here, so
            // repeated updates never add to the session total twice.
            val sessionId = targetModel.getApmSessionId() ?: return null

            if (metaDataCacheHandler.addToUiTracesTotalCount(sessionId, 1)) {
                // flag 4 marks the trace as counted in the session meta data
                targetModel.addFlag(4)
            }

            // Rows removed by the per-session trim are recorded as dropped for that session; a
            // zero result adds nothing.
            cacheHandler
                .trimSessionToLimit(sessionId, configurationProvider.getUiTracesLimitPerSession())
                .takeIf { it > 0 }
                ?.let { metaDataCacheHandler.addToDroppedUiTracesCount(sessionId, it) }

            cacheHandler.cleanUpSession(sessionId)
            // The global store limit is applied after the per-session trim and session cleanup.
            cacheHandler.trimToLimit(configurationProvider.getUiTracesStoreLimit())
        }

    override fun removeAll() {
        // Rows and session counts are cleared together so the totals keep matching the stored
        // traces.
        cacheHandler.deleteAll()
        metaDataCacheHandler.resetUiTraceCounts()
    }

    override fun removeUiHangs() {
        cacheHandler.flush()
    }
}
