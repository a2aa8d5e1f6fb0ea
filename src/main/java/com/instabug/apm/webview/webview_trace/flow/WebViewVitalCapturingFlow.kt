package com.instabug.apm.webview.webview_trace.flow

import com.instabug.apm.webview.webview_trace.model.event.WebViewEvent

/**
 * A stateful flow responsible for capturing vitals of the WebView trace.
 *
 */
internal class WebViewVitalCapturingFlow : WebViewEventFlow {
    companion object {
        /**
         * Indicates no web view trace is in progress, vitals should be discarded.
         */
        private const val STATE_NO_TRACE: Byte = 0

        /**
         * Indicates that a web view trace is in progress, vitals should be captured.
         */
        private const val STATE_TRACE_STARTED: Byte = 1

        /**
         * Indicates that a web view trace might have been finished.
         */
        private const val STATE_TRACE_FINISHED: Byte = 2
    }

    /**
     * Tracks the current state of the flow. Defaults to [STATE_NO_TRACE].
     */
    private var state: Byte = STATE_NO_TRACE

    /**
     * Ids 0 to 3 always end any capture, while ids 6 and 7 move it to started and finished.
     */
    override fun process(event: WebViewEvent): Boolean {
        when (event.id) {
            0, // LoadUrl
            1,
            2,
            3
                -> resetState()

            6 -> processPageStartedEvent()   // WebViewPageStarted
            7 -> processPageFinishedEvent()  // WebViewPageFinished
            else -> processOtherEvent()      // For all other events, keep the state only if a trace is in progress
        }

        // This flow only tracks state and never blocks the flows after it.
        return true // Never stops the next events from being processed
    }

    /**
     * Handles the page started event. Transitions the state into [STATE_TRACE_STARTED].
     */
    private fun processPageStartedEvent() {
        state = STATE_TRACE_STARTED
    }

    /**
     * Handles the page finished event. If a trace was started, transitions the state
     * to [STATE_TRACE_FINISHED] indicating the trace might be successful.
     */
    private fun processPageFinishedEvent() {
        // A page finished event with no page started event before it is ignored, so vitals are
        // kept only for a started page.
        if (state != STATE_NO_TRACE) {
            state = STATE_TRACE_FINISHED
        }
    }

    /**
     * Resets the state unless a trace is in progress.
     */
    private fun processOtherEvent() {
        // A finished trace is reset by the next unrelated event, so finished() holds only until
        // another event arrives.
        if (state != STATE_TRACE_STARTED) {
            resetState()
        }
    }

    private fun resetState() {
        state = STATE_NO_TRACE
    }

    override fun finished(): Boolean = state == STATE_TRACE_FINISHED

    override fun getPendingEvent(): WebViewEvent? = null
}
