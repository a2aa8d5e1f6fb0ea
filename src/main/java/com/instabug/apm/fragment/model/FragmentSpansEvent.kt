package com.instabug.apm.fragment.model

/**
 * One span event inside a fragment.
 *
 * [duration] and [startTimeNano] default to 0 when not provided.
 */
data class FragmentSpansEvent(
    val name: String,
    val startTime: Long,
    val duration: Long = 0L,
    val startTimeNano: Long = 0L
)
