/*
 * Cached fragment record for one session, with a mutable events list that starts empty.
 */
package com.instabug.apm.cache.model

internal data class FragmentSpansCacheModel(
    val id: Long,
    val name: String,
    val sessionId: Long,
    val events: MutableList<FragmentSpansEventCacheModel> = mutableListOf()
)
