package com.instabug.apm.webview.webview_trace.flow

import com.instabug.apm.webview.webview_trace.configuration.WebViewTraceConfigurations
import com.instabug.apm.webview.webview_trace.model.event.WebViewTraceEvent

/**
 * Detects finished events whose gap exceeds the configured time threshold.
 *
 * Monitors elapsed time between consecutive finished events.
 * When the time gap between two such events exceeds the threshold of [configurations],
 * [isComplete] returns true and [result] returns the latest event.
 */
internal class DurationFlow(
    private val configurations: WebViewTraceConfigurations
) : EventFlow {
    private var thresholdExceeded = false
    private var previousEvent: WebViewTraceEvent? = null

    override fun process(event: WebViewTraceEvent): Boolean {
        // Only finished events are timed, and unfinished events are always accepted.
        if (event.isFinished()) {
            val prev = previousEvent
            if (prev != null) {
                val elapsedMillis = event.timeCapture.getDurationMillisStartingFrom(prev.timeCapture)
                // The latest finished event becomes the baseline even when the gap exceeds the
                // threshold, so one later short gap clears the completion.
                previousEvent = event
                // The gap must be strictly greater than the threshold; with a 500 ms threshold, a
                // 500 ms gap still passes.
                thresholdExceeded = elapsedMillis > configurations.eventsGapThresholdMillis()
                return !thresholdExceeded
            }
            previousEvent = event
        }
        return true
    }

    override fun isComplete(): Boolean = thresholdExceeded

    override fun result(): WebViewTraceEvent? {
        val prev = previousEvent ?: return null
        // After completion previousEvent is the event that closed the long gap, so that later
        // event is returned.
        return if (isComplete()) prev.copyWith(isChildTrace = true) else null
    }
}
