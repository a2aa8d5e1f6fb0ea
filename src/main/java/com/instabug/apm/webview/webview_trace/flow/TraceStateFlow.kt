package com.instabug.apm.webview.webview_trace.flow

import com.instabug.apm.webview.webview_trace.model.event.FlaggedEvent
import com.instabug.apm.webview.webview_trace.model.event.WebViewTraceEvent

/**
 * State machine over URL load and URL override events.
 *
 * - [EVENT_TYPE_URL_OVERRIDE_STARTED] starts holding and clears the pending event.
 * - [EVENT_TYPE_LOAD_URL] while holding keeps the event (marked as child trace) and rejects it;
 *   in any later state it keeps the event and completes the flow.
 * - [EVENT_TYPE_URL_OVERRIDE_ENDED] that is a non-terminal [FlaggedEvent] after a kept event completes the flow.
 * - Any other event resets the flow unless it is holding.
 */
internal class TraceStateFlow : EventFlow {
    private var state: Byte = STATE_INITIAL
    private var pendingEvent: WebViewTraceEvent? = null

    override fun process(event: WebViewTraceEvent): Boolean = when (event.type) {
        EVENT_TYPE_URL_OVERRIDE_STARTED -> startHold()
        EVENT_TYPE_URL_OVERRIDE_ENDED -> handleHeld(event)
        EVENT_TYPE_LOAD_URL -> handleStart(event)
        else -> handleIdle()
    }

    override fun isComplete(): Boolean = state == STATE_COMPLETE

    override fun result(): WebViewTraceEvent? = if (isComplete()) pendingEvent else null

    private fun startHold(): Boolean {
        state = STATE_HELD
        pendingEvent = null
        return true
    }

    private fun handleHeld(event: WebViewTraceEvent): Boolean {
        // Only an open, non-terminal flagged override end after a URL load completes the flow;
        // anything else drops back to idle.
        if (state == STATE_HELD_AFTER_START && isOpenLifecycleEvent(event)) {
            state = STATE_COMPLETE
            return false // rejected, the kept event becomes the result
        }
        setIdle()
        return true
    }

    private fun handleStart(event: WebViewTraceEvent): Boolean = when (state) {
        STATE_HELD -> {
            state = STATE_HELD_AFTER_START
            // The kept event is a copy marked as a child trace, so the caller's event is left as
            // it was.
            pendingEvent = event.copyWith(isChildTrace = true)
            false // rejected while waiting for the closing event
        }

        // A URL load seen before any override start moves to idle without keeping the event.
        STATE_INITIAL -> {
            setIdle()
            true
        }

        else -> {
            // completes with this event as the result
            state = STATE_COMPLETE
            pendingEvent = event.copyWith(isChildTrace = true)
            false
        }
    }

    private fun handleIdle(): Boolean {
        // A holding state survives unrelated events, so only load and override events can end a hold.
        if (state != STATE_HELD && state != STATE_HELD_AFTER_START) {
            setIdle()
        }
        return true
    }

    private fun isOpenLifecycleEvent(
        event: WebViewTraceEvent,
    ): Boolean = event is FlaggedEvent && !event.isTerminal()

    private fun setIdle() {
        state = STATE_IDLE
        pendingEvent = null
    }

    companion object {
        private const val STATE_INITIAL: Byte = 0
        private const val STATE_IDLE: Byte = 1
        private const val STATE_HELD: Byte = 2
        private const val STATE_HELD_AFTER_START: Byte = 3
        private const val STATE_COMPLETE: Byte = 4
        private const val EVENT_TYPE_URL_OVERRIDE_STARTED = 4
        private const val EVENT_TYPE_URL_OVERRIDE_ENDED = 5
        private const val EVENT_TYPE_LOAD_URL = 0
    }
}
