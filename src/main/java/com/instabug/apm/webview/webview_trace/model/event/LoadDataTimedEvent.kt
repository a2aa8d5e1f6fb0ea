/*
 * Tracks a data-load step of a WebView trace under a trace id, and starts sticky and finished. The
 * ended flag is initialized false and never reassigned, so isCompleted always returns false.
 * Copies keep the trace id.
 */
package com.instabug.apm.webview.webview_trace.model.event

import com.instabug.apm.model.EventTimeMetricCapture

internal class LoadDataTimedEvent : WebViewTraceEvent, TimedWebViewEvent {
    override val traceId: Long

    private val ended = false

    constructor(
        traceId: Long,
        timeCapture: EventTimeMetricCapture,
        depth: Int = 0,
    ) : super(2, timeCapture, sticky = true, depth = depth) {
        this.traceId = traceId
    }

    /**
     * Keeps the traceId; depth grows by one per copy as in the base copy constructor.
     */
    constructor(
        from: LoadDataTimedEvent,
        sticky: Boolean?,
    ) : super(from, sticky) {
        this.traceId = from.traceId
    }

    /**
     * Reads ended, which stays false for every instance and copy.
     */
    override fun isCompleted(): Boolean {
        return ended
    }

    override fun copyWith(
        sticky: Boolean?,
    ): LoadDataTimedEvent = LoadDataTimedEvent(this, sticky)
}
