package com.instabug.apm.webview.webview_trace.model.event

/**
 * Implemented by load events so a trace can take its traceId from the event.
 */
interface WebViewTraceInitiationEvent {
    /**
     * used to add traceId to any new trace initiated by concrete events.
     */
    val traceId: Long

    /**
     * used to determine if current event can lead to the creation of
     * a new [com.instabug.apm.webview.webview_trace.model.WebViewTraceModel]
     */
    val shouldInitiateNewTrace: Boolean
}
