/*
 * Tracks a POST step of a WebView trace under a trace id, and starts sticky and finished.
 * isCompleted reads ended, which is set to false and never changed.
 */
package com.instabug.apm.webview.webview_trace.model.event

import com.instabug.apm.model.EventTimeMetricCapture

internal class PostUrlTimedEvent : WebViewTraceEvent, TimedWebViewEvent {
    override val traceId: Long

    private val ended = false

    constructor(
        traceId: Long,
        timeCapture: EventTimeMetricCapture,
        depth: Int = 0,
    ) : super(1, timeCapture, sticky = true, depth = depth) {
        this.traceId = traceId
    }

    /**
     * Carries over the traceId; a null sticky inherits the source's flag, depth increases by
     * one.
     */
    constructor(
        from: PostUrlTimedEvent,
        sticky: Boolean?,
    ) : super(from, sticky) {
        this.traceId = from.traceId
    }

    /**
     * Returns false for every instance, including copies, since ended is never reassigned.
     */
    override fun isCompleted(): Boolean {
        return ended
    }

    override fun copyWith(
        sticky: Boolean?,
    ): PostUrlTimedEvent = PostUrlTimedEvent(this, sticky)
}
