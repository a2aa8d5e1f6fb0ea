/*
 * Collects the six start and end time captures of one composable, indexed by eventId, and counts
 * as valid only once every slot is filled.
 */
package com.instabug.apm.compose.compose_spans.model

import com.instabug.apm.model.EventTimeMetricCapture

class ComposeSpansModel(
    val composableName: String,
    val shouldShowAsScreen: Boolean,
    val startTimestampMicros: Long
) {
    val events = arrayOfNulls<EventTimeMetricCapture>(6)
    val isValid: Boolean
        get() = events.count { it == null } == 0

    operator fun set(index: Int, value: EventTimeMetricCapture) {
        if (index in events.indices) {
            events[index] = value
        }
    }
}
