/*
 * Records a URL load with its traceId and an optional url. It is the only shown initiation event
 * that may start a new trace. Termination is chosen by the caller. Copies keep traceId and url,
 * and the base class applies any override and raises copyCount.
 */
package com.instabug.apm.webview.webview_trace.model.event

import com.instabug.apm.model.EventTimeMetricCapture

/**
 * loadUrl(String)
 */
class WebViewLoadUrlEvent : WebViewEvent, WebViewTraceInitiationEvent {
    override val traceId: Long
    /**
     * True, unlike the data, base-URL and post events, which all report false.
     */
    override val shouldInitiateNewTrace: Boolean = true
    /**
     * Nullable, and copies take it as-is.
     */
    val url: String?

    constructor(
        traceId: Long,
        url: String?,
        timeCapture: EventTimeMetricCapture,
        isTermination: Boolean = false,
        copyCount: Int = 0
    ) : super(
        id = 0,
        timeCapture = timeCapture,
        isTermination = isTermination,
        copyCount = copyCount
    ) {
        // Termination comes from the caller and defaults to false, unlike the other load events,
        // which fix it to true.
        this.traceId = traceId
        this.url = url
    }

    override fun copy(isTerminationOverride: Boolean?): WebViewLoadUrlEvent {
        return WebViewLoadUrlEvent(this, isTerminationOverride)
    }

    constructor(
        from: WebViewLoadUrlEvent,
        isTerminationOverride: Boolean?
    ) : super(from, isTerminationOverride) {
        traceId = from.traceId
        url = from.url
    }
}
