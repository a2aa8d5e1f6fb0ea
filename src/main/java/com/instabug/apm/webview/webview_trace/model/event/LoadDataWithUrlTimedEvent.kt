package com.instabug.apm.webview.webview_trace.model.event

import com.instabug.apm.model.EventTimeMetricCapture

internal class LoadDataWithUrlTimedEvent : WebViewTraceEvent, TimedWebViewEvent {
    override val timestamp: Long

    private val ended = false

    constructor(
        timestamp: Long,
        timeCapture: EventTimeMetricCapture,
        depth: Int = 0,
    ) : super(3, timeCapture, sticky = true, depth = depth) {
        this.timestamp = timestamp
    }

    /**
     * A null sticky keeps the source's stickiness; depth becomes the source's depth plus one.
     */
    constructor(from: LoadDataWithUrlTimedEvent, sticky: Boolean?) : super(from, sticky) {
        this.timestamp = from.timestamp
    }

    override fun isCompleted(): Boolean {
        return ended
    }

    override fun copyWith(
        sticky: Boolean?,
    ): LoadDataWithUrlTimedEvent = LoadDataWithUrlTimedEvent(this, sticky)
}
