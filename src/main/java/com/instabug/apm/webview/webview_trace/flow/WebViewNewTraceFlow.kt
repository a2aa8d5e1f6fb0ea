package com.instabug.apm.webview.webview_trace.flow

import com.instabug.apm.webview.webview_trace.model.event.WebViewEvent
import com.instabug.apm.webview.webview_trace.model.event.WebViewOverrideUrlEndEvent

/**
 * A stateful flow responsible for deciding when a new trace should be started
 * for a WebView URL load.
 *
 */
internal class WebViewNewTraceFlow : WebViewEventFlow {
    companion object {
        /**
         * Indicates that no URL has been loaded yet.
         */
        private const val STATE_INITIAL: Byte = 0

        /**
         * Indicates that we are ready to accept a new URL trace start.
         */
        private const val STATE_NO_TRACE: Byte = 1

        /**
         * Indicates that a URL override has started.
         */
        private const val STATE_URL_OVERRIDE_STARTED: Byte = 2

        /**
         * Indicates that a URL is being loaded while a URL override is in progress.
         */
        private const val STATE_LOADING_INTERCEPTED_URL: Byte = 3

        /**
         * Indicates that a new trace for the URL should be started.
         */
        private const val STATE_TRACE_STARTED: Byte = 4
    }

    /**
     * The currently pending event that is waiting to be processed into a trace start or discard.
     */
    private var currentPendingEvent: WebViewEvent? = null

    /**
     * Tracks the current state of the trace logic.
     */
    private var state: Byte = STATE_INITIAL

    /**
     * Event ids other than 0, 4 and 5 share one path that keeps an in-progress override intact.
     */
    override fun process(event: WebViewEvent): Boolean {
        return when (event.id) {
            0 -> processLoadUrlEvent(event)       // Loading URL
            4 -> processUrlOverrideStarted()      // Override URL Start
            5 -> processOverrideEnded(event)      // Override URL End
            else -> processOtherEvent()
        }
    }

    /**
     * Handles the start of a URL override and clears any old pending event.
     */
    private fun processUrlOverrideStarted(): Boolean {
        state = STATE_URL_OVERRIDE_STARTED
        currentPendingEvent = null
        return true
    }

    /**
     * Processes incoming load url events. The first load is ignored, a load during a URL
     * override is kept pending until the override ends, otherwise a new trace starts right away.
     */
    private fun processLoadUrlEvent(event: WebViewEvent): Boolean {
        return when (state) {
            STATE_URL_OVERRIDE_STARTED -> {
                // Wait for the override to end before starting the trace
                state = STATE_LOADING_INTERCEPTED_URL
                // The event is copied with true and held until the override end decides whether
                // the trace starts.
                currentPendingEvent = event.copy(true)
                false // Prevent next flow from running
            }

            // The very first load is never traced; it only moves the flow to the ready state and
            // lets later flows see it.
            STATE_INITIAL -> {
                resetState()
                true // Allow the next flows to process the event
            }

            else -> {
                // Start the trace immediately.
                state = STATE_TRACE_STARTED
                currentPendingEvent = event.copy(true)
                false // Prevent next flow from running
            }
        }
    }

    /**
     * Finishes the flow when a URL loaded during an override ends without being forced,
     * otherwise resets the state.
     */
    private fun processOverrideEnded(event: WebViewEvent): Boolean {
        // Only a non-forced override end that follows a load during the override starts the trace;
        // a forced end, or an end in any other state, drops the pending event.
        return if (state == STATE_LOADING_INTERCEPTED_URL && isNotForceOverride(event)) {
            state = STATE_TRACE_STARTED
            false // Prevent next flow from running
        } else {
            resetState()
            true // Allow the next flows to process the event
        }
    }

    private fun isNotForceOverride(event: WebViewEvent): Boolean =
        event is WebViewOverrideUrlEndEvent && !event.isForceOverride

    /**
     * Resets the state back to default, dropping any pending trace,
     * unless a URL override is in progress.
     */
    private fun processOtherEvent(): Boolean {
        // Unrelated events must not cancel a load waiting on an override end, otherwise the
        // intercepted URL would never be traced.
        if (state != STATE_URL_OVERRIDE_STARTED && state != STATE_LOADING_INTERCEPTED_URL) {
            resetState()
        }
        return true
    }

    private fun resetState() {
        state = STATE_NO_TRACE
        currentPendingEvent = null
    }

    override fun finished(): Boolean = state == STATE_TRACE_STARTED

    /**
     * The pending event is exposed only once the trace has started, so a load still waiting on an
     * override end returns null.
     */
    override fun getPendingEvent(): WebViewEvent? =
        currentPendingEvent.takeIf { finished() }
}
