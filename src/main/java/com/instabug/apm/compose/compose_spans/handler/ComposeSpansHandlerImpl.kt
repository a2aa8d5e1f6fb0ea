/*
 * Adds the feature switch, the limits and per-session counters on top of the cache handler. save
 * inserts only when a session id exists and spans are enabled. After a successful insert, it
 * increments the session's total count, trims that session to requestLimit, trims the whole table
 * to storeLimit, and records any rows dropped from the session. getForSession turns a failed
 * retrieve into an empty list, and clearAll resets the counts along with the rows.
 */
package com.instabug.apm.compose.compose_spans.handler

import com.instabug.apm.cache.handler.session.SessionMetaDataCacheHandler
import com.instabug.apm.compose.compose_spans.configuration.ComposeSpansConfigurationProvider
import com.instabug.apm.compose.compose_spans.model.ComposeSpansCacheModel
import com.instabug.apm.logger.internal.Logger

internal class ComposeSpansHandlerImpl(
    private val composeSpansCacheHandler: ComposeSpansCacheHandler,
    private val metaDataCacheHandler: SessionMetaDataCacheHandler,
    private val configurations: ComposeSpansConfigurationProvider,
    private val logger: Logger,
) : ComposeSpansHandler {
    override fun save(
        model: ComposeSpansCacheModel,
        sessionId: String?,
    ) {
        if (sessionId != null) {
            val insertedRowId =
                if (configurations.getEnabled()) {
                    composeSpansCacheHandler.insert(model, sessionId)
                } else {
                    null
                }

            // An insert counts only if it actually ran, which requires spans to be enabled, and
            // did not return the -1 failure value.
            val inserted = insertedRowId != null && insertedRowId != -1L

            if (inserted) {
                metaDataCacheHandler.addToComposeSpansTotalCount(sessionId, 1)
                // Only rows removed by the per-session trim are added to the dropped count, and
                // rows removed by trimAll are not counted. For example, with requestLimit 3 and 4
                // rows now in the session, droppedCount is 1. trimAll runs whatever droppedCount
                // is.
                composeSpansCacheHandler.trim(
                    sessionId,
                    configurations.requestLimit,
                ).let { droppedCount ->
                    composeSpansCacheHandler.trimAll(
                        configurations.storeLimit,
                    )
                    if (droppedCount > 0) {
                        metaDataCacheHandler.addToComposeSpansDroppedCount(sessionId, droppedCount)
                        logger.d("Composable spans dropped count: $droppedCount")
                    }
                }
            }
        } else {
            logger.e("No sessions found, skipping saving compose spans")
        }
    }

    /**
     * orEmpty maps the null failure result to an empty list.
     */
    override fun getForSession(sessionId: String): List<ComposeSpansCacheModel> =
        composeSpansCacheHandler.retrieve(sessionId).orEmpty()

    override fun clearAll() {
        composeSpansCacheHandler.clearAll()
        metaDataCacheHandler.resetComposeSpansCounts()
    }

    override fun clearScreenLoadingSegmentationData() {
        composeSpansCacheHandler.clearScreenLoadingSegmentationData()
    }
}
