package com.instabug.apm.compose.compose_spans.handler

import com.instabug.apm.compose.compose_spans.model.ComposeSpansCacheModel

/**
 * Wraps the cache with session bookkeeping: totals, dropped counts and limits.
 */
internal interface ComposeSpansHandler {
    /**
     * Saves a spans record into the cache.
     *
     */
    fun save(
        model: ComposeSpansCacheModel,
        sessionId: String?,
    )

    /**
     * Retrieves all span records for a given session.
     *
     * @param sessionId The unique identifier for the session.
     */
    fun getForSession(sessionId: String): List<ComposeSpansCacheModel>

    /**
     * Clears all composable span records from the cache.
     *
     */
    fun clearAll()
    /**
     * Clears only screen-loading segmentation fields and leaves span records and counts in place.
     */
    fun clearScreenLoadingSegmentationData()
}
