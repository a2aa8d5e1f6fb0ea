/*
 * Tracks a load-with-URL step of a WebView trace under a trace id, and starts sticky and finished.
 * isCompleted returns the ended flag, which is fixed at false.
 */
package com.instabug.apm.webview.webview_trace.model.event

import com.instabug.apm.model.EventTimeMetricCapture

internal class LoadDataWithUrlTimedEvent : WebViewTraceEvent, TimedWebViewEvent {
    override val traceId: Long

    private val ended = false

    constructor(
        traceId: Long,
        timeCapture: EventTimeMetricCapture,
        depth: Int = 0,
    ) : super(3, timeCapture, sticky = true, depth = depth) {
        this.traceId = traceId
    }

    /**
     * Keeps the traceId; a null sticky keeps the source's flag, and depth rises by one.
     */
    constructor(from: LoadDataWithUrlTimedEvent, sticky: Boolean?) : super(from, sticky) {
        this.traceId = from.traceId
    }

    override fun isCompleted(): Boolean {
        return ended
    }

    override fun copyWith(
        sticky: Boolean?,
    ): LoadDataWithUrlTimedEvent = LoadDataWithUrlTimedEvent(this, sticky)
}
