package com.instabug.apm.webview.webview_trace.flow

import com.instabug.apm.webview.webview_trace.configuration.WebViewTraceConfigurationProvider
import com.instabug.apm.webview.webview_trace.model.event.WebViewEvent

/**
 * A flow that ensures the time between two time-based WebView events doesn't exceed the maximum threshold.
 *
 */
internal class WebViewTimeThresholdFlow(
    private val configurations: WebViewTraceConfigurationProvider,
) : WebViewEventFlow {

    /**
     * Tracks the last time-based event processed to calculate duration.
     */
    private var lastEvent: WebViewEvent? = null

    /**
     * State to know if the time when the last event happened exceeds the max threshold duration
     */
    private var maxEventThresholdReached = false

    /**
     * Only time-based events are compared; the first one sets the baseline and never stops the
     * chain.
     */
    override fun process(event: WebViewEvent): Boolean {
        // Only check events that track time
        val timeBasedEvent = event.takeIf { it.isTimeBased }
        var shouldContinue = true

        timeBasedEvent?.let {
            lastEvent?.let { lastEvent ->
                val delayTime = event.timeCapture.getDurationMillisStartingFrom(lastEvent.timeCapture)
                maxEventThresholdReached = delayTime > configurations.maxCallbackThresholdMs
                shouldContinue = !maxEventThresholdReached
            }
            // The baseline moves forward even after a breach, so each gap is measured between
            // consecutive time-based events only.
            lastEvent = event
        }

        // If the time difference exceeded the threshold, return false
        // to stop the next flows
        return shouldContinue
    }

    /**
     * This stays true until a later time-based event arrives within the threshold.
     */
    override fun finished(): Boolean = maxEventThresholdReached

    override fun getPendingEvent(): WebViewEvent? =
        lastEvent?.takeIf { finished() }?.copy(true)
}
