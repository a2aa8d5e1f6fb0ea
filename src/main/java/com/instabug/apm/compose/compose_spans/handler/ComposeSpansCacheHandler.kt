package com.instabug.apm.compose.compose_spans.handler

import com.instabug.apm.compose.compose_spans.model.ComposeSpansCacheModel

/**
 * This interface provides access to cached Compose spans records by exposing methods to insert and retrieve them.
 */
internal interface ComposeSpansCacheHandler {
    /**
     * Inserts a [ComposeSpansCacheModel] into the cache.
     *
     * @return the inserted row id, or -1 on failure.
     */
    fun insert(
        model: ComposeSpansCacheModel,
        sessionId: String,
    ): Long

    /**
     * Returns null when the lookup fails, which callers distinguish from an empty list of records.
     */
    fun retrieve(sessionId: String): List<ComposeSpansCacheModel>?

    /**
     * Trims the number of models in the cache to [limit] per session.
     *
     * This method deletes the oldest models from the cache until the number of models is equal to [limit].
     *
     * @return the number of models deleted from the cache.
     */
    fun trim(
        sessionId: String,
        limit: Int,
    ): Int

    /**
     * Trims the whole cache across sessions, keeping at most [limit] records in total.
     */
    fun trimAll(limit: Int)
    fun clearAll()
    /**
     * Resets screen-segmentation fields on every record rather than deleting records.
     */
    fun clearScreenLoadingSegmentationData()
}
