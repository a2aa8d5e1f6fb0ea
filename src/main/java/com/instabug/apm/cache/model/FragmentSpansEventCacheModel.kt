/*
 * Cached event with a name, start time and duration, tied to a fragmentId.
 */
package com.instabug.apm.cache.model

internal data class FragmentSpansEventCacheModel(
    val id: Long,
    val name: String,
    val startTime: Long,
    val duration: Long,
    val fragmentId: Long
)
