package com.instabug.apm.compose.compose_spans.handler

import com.instabug.apm.cache.handler.session.MetaDataCacheHandler
import com.instabug.apm.compose.compose_spans.configuration.ComposeConfigurationProvider
import com.instabug.apm.compose.compose_spans.model.ComposeSpansCacheModel
import com.instabug.apm.logger.internal.InternalLogger

internal class ComposeSpansSessionHandler(
    private val composeSpansCacheHandler: ComposeSpansCacheHandler,
    private val metaDataCacheHandler: MetaDataCacheHandler,
    private val configurations: ComposeConfigurationProvider,
    private val logger: InternalLogger
) : ComposeSpansHandler {

    override fun save(model: ComposeSpansCacheModel, sessionId: String?) {
        // Check if there is a current session ID available
        if (sessionId == null) {
            logger.logError("No sessions found, skipping saving compose spans")
            return // Exit if session ID is not available
        }

        // Insert the new composable span into the database and increment the compose spans count
        takeIf { configurations.getEnabled() }
            ?.composeSpansCacheHandler
            ?.insertComposeSpan(model, sessionId)
            ?.takeIf { it != -1L }
            ?.let {
                // Update the session metadata with the new compose spans count
                metaDataCacheHandler.addToComposeSpansTotalCount(sessionId, 1)

                // Remove old spans based on the session's request limit
                val droppedCount = composeSpansCacheHandler.deleteOldSpans(sessionId, configurations.getAppliedRequestLimit())

                // Enforce the global store limit by removing spans beyond the limit
                composeSpansCacheHandler.deleteSpansBeyondLimit(configurations.getAppliedStoreLimit())

                droppedCount.takeIf { it > 0 }?.let {
                    // Update the session metadata with the dropped spans count and log
                    metaDataCacheHandler.addToComposeSpansDroppedCount(sessionId, it)
                    logger.logDebug("Composable spans dropped count: $it")
                }
            }
    }

    override fun getForSession(sessionId: String): List<ComposeSpansCacheModel> {
        // Null from a failed database read is mapped to an empty list for callers.
        return composeSpansCacheHandler.getComposeSpans(sessionId) ?: emptyList()
    }

    override fun clearAll() {
        composeSpansCacheHandler.deleteAllSpans()
        // Counts are reset together with the rows so the metadata does not report spans that no
        // longer exist.
        metaDataCacheHandler.resetComposeSpansCounts()
    }

    override fun clearScreenLoadingSegmentationData() {
        composeSpansCacheHandler.clearSpanDurations()
    }
}
