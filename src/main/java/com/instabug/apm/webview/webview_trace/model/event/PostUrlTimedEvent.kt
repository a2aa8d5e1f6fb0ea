package com.instabug.apm.webview.webview_trace.model.event

import com.instabug.apm.model.EventTimeMetricCapture

internal class PostUrlTimedEvent : WebViewTraceEvent, TimedWebViewEvent {
    override val timestamp: Long

    private val ended = false

    constructor(
        timestamp: Long,
        timeCapture: EventTimeMetricCapture,
        depth: Int = 0,
    ) : super(1, timeCapture, sticky = true, depth = depth) {
        this.timestamp = timestamp
    }

    /**
     * Carries over the timestamp; a null sticky inherits the source's flag, depth increases by
     * one.
     */
    constructor(
        from: PostUrlTimedEvent,
        sticky: Boolean?,
    ) : super(from, sticky) {
        this.timestamp = from.timestamp
    }

    override fun isCompleted(): Boolean {
        return ended
    }

    override fun copyWith(
        sticky: Boolean?,
    ): PostUrlTimedEvent = PostUrlTimedEvent(this, sticky)
}
