package com.instabug.apm.webview.webview_trace.flow

import com.instabug.apm.webview.webview_trace.model.event.WebViewTraceEvent

/**
 * Detects a page_launching event followed by a page_launched event.
 * Load events reset the sequence; any other event resets it
 * unless page_launching was received. When the sequence ends, [isComplete] returns true.
 */
internal class EventSequenceFlow : EventFlow {

    private var state = STATE_CURRENT

    /**
     * This flow never rejects an event; it only tracks whether the sequence ended.
     */
    override fun process(event: WebViewTraceEvent): Boolean {
        when (event.type) {
            EVENT_TYPE_LOAD_URL, EVENT_TYPE_POST_URL,
            EVENT_TYPE_LOAD_DATA, EVENT_TYPE_LOAD_DATA_WITH_URL -> reset()

            EVENT_TYPE_PAGE_LAUNCHING -> markStarted()

            EVENT_TYPE_PAGE_LAUNCHED -> markEnded()

            else -> resetIfNotStarted()
        }
        return true
    }

    override fun isComplete(): Boolean = state == STATE_ENDED

    override fun result(): WebViewTraceEvent? = null

    private fun markStarted() {
        state = STATE_STARTED
    }

    private fun markEnded() {
        // A launched event counts only after a launching event. A second launched event after the
        // end keeps the state ended.
        if (state != STATE_CURRENT) {
            state = STATE_ENDED
        }
    }

    /**
     * Unrelated events keep the started state so a launched event can still follow, but they clear
     * an ended state.
     */
    private fun resetIfNotStarted() {
        // we are only in started state after receiving page_launching and waiting for page_launched
        // otherwise the sequence is not complete and we reset the state
        if (state != STATE_STARTED) {
            reset()
        }
    }


    private fun reset() {
        state = STATE_CURRENT
    }

    companion object {
        private const val STATE_CURRENT: Byte = 0
        private const val STATE_STARTED: Byte = 1
        private const val STATE_ENDED: Byte = 2

        private const val EVENT_TYPE_LOAD_URL = 0
        private const val EVENT_TYPE_POST_URL = 1
        private const val EVENT_TYPE_LOAD_DATA = 2
        private const val EVENT_TYPE_LOAD_DATA_WITH_URL = 3
        private const val EVENT_TYPE_PAGE_LAUNCHING = 6
        private const val EVENT_TYPE_PAGE_LAUNCHED = 7
    }
}
