/*
 * Flat cache record for one composable, with its phase spans stored as a JSON string.
 */
package com.instabug.apm.compose.compose_spans.model

internal data class ComposeSpansCacheModel(
    val name: String?,
    val spansJsonString: String?,
    val shouldShowAsScreen: Boolean,
    val startTimestampMicros: Long,
    val durationMicros: Long
)
