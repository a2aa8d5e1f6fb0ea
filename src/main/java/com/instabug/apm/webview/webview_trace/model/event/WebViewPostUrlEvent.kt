/*
 * Records a post event tied to a traceId. It terminates the current trace when created and never
 * requests a new trace. Copies keep the traceId, and the base constructor sets the termination
 * override and the incremented copyCount.
 */
package com.instabug.apm.webview.webview_trace.model.event

import com.instabug.apm.model.EventTimeMetricCapture

/**
 * postUrl(String,byte[])
 */
class WebViewPostUrlEvent : WebViewEvent, WebViewTraceInitiationEvent {
    override val traceId: Long
    /**
     * False, so this event never starts a new trace.
     */
    override val shouldInitiateNewTrace: Boolean = false

    /**
     * Termination is fixed true; a copy with override false is the only way to clear it.
     */
    constructor(
        traceId: Long,
        timeCapture: EventTimeMetricCapture,
        copyCount: Int = 0
    ) : super(
        id = 1,
        timeCapture = timeCapture,
        isTermination = true,
        copyCount = copyCount
    ) {
        this.traceId = traceId
    }

    override fun copy(isTerminationOverride: Boolean?): WebViewPostUrlEvent {
        return WebViewPostUrlEvent(this, isTerminationOverride)
    }

    constructor(
        from: WebViewPostUrlEvent,
        isTerminationOverride: Boolean?
    ) : super(from, isTerminationOverride) {
        traceId = from.traceId
    }
}
