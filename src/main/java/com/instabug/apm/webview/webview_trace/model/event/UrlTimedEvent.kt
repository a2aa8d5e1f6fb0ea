/*
 * Records a URL step of a WebView trace under a trace id, with a url that may be null. Unlike the
 * sticky timed events, it defaults to non-sticky and lets callers choose, and isCompleted always
 * returns true because ended is fixed at true.
 */
package com.instabug.apm.webview.webview_trace.model.event

import com.instabug.apm.model.EventTimeMetricCapture

internal class UrlTimedEvent : WebViewTraceEvent, TimedWebViewEvent {
    override val traceId: Long
    private val ended = true
    /**
     * Stored exactly as passed, including null.
     */
    val url: String?

    constructor(
        traceId: Long,
        url: String?,
        timeCapture: EventTimeMetricCapture,
        sticky: Boolean = false,
        depth: Int = 0,
    ) : super(0, timeCapture, sticky, depth = depth) {
        this.traceId = traceId
        this.url = url
    }

    /**
     * Keeps traceId and url, which may be null; depth increases by one per copy.
     */
    constructor(from: UrlTimedEvent, sticky: Boolean?) : super(from, sticky) {
        this.traceId = from.traceId
        this.url = from.url
    }

    /**
     * Always true, whatever sticky or depth the event was built or copied with.
     */
    override fun isCompleted(): Boolean {
        return ended
    }

    override fun copyWith(
        sticky: Boolean?,
    ): UrlTimedEvent = UrlTimedEvent(this, sticky)
}
