/*
 * Holds one composable's six phase timing captures in fixed slots; isComplete is true only once
 * all six slots are set.
 */
package com.instabug.apm.compose.compose_spans.model

import com.instabug.apm.model.EventTimeMetricCapture

internal class ComposableCaptures(
    val composableName: String,
    val shouldShowAsScreen: Boolean,
    val startTimestampMicros: Long
) {
    val captures: Array<EventTimeMetricCapture?> = arrayOfNulls(6)

    fun isComplete(): Boolean {
        return captures.all { it != null }
    }

    fun setCapture(position: Int, capture: EventTimeMetricCapture) {
        // Out-of-range positions are silently ignored.
        if (position < 0 || position >= captures.size) return
        captures[position] = capture
    }
}
