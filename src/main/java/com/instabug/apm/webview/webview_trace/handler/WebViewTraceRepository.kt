/*
 * Contract for routing events by web view trace id, ending a UI trace, and answering per-trace
 * vitals and size-resolution queries.
 */
package com.instabug.apm.webview.webview_trace.handler

import com.instabug.apm.webview.webview_trace.model.event.WebViewEvent

internal interface WebViewTraceRepository {
    fun handleEvent(webViewTraceId: Long, event: WebViewEvent)
    fun onUiTraceEnded(traceId: Long)
    fun shouldCollectVitals(webViewTraceId: Long): Boolean
    fun isWebViewSizeResolved(webViewTraceId: Long): Boolean
}
