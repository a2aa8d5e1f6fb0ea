/*
 * Bundles the values the repository hands to the listener when ending a trace.
 */
package com.instabug.apm.uitrace.model

internal data class UiTraceEndParams(
    val activityClassName: String,
    val moduleName: String?,
    val refreshRate: Int,
    val elapsedTimeMicro: Long
)
