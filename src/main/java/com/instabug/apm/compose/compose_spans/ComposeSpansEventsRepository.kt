/*
 * Declares the single entry point through which span events reach storage.
 */
package com.instabug.apm.compose.compose_spans

import com.instabug.apm.compose.compose_spans.model.ComposeSpanEvent

internal interface ComposeSpansEventsRepository {

    fun addEvent(event: ComposeSpanEvent)
}
