/*
 * Persists WebView trace models per UI trace and clears all stored ones.
 */
package com.instabug.apm.webview.webview_trace.handler

import com.instabug.apm.webview.webview_trace.model.WebViewCacheModel

internal interface WebViewTraceHandler {
    fun save(model: WebViewCacheModel, uiTraceId: Long)
    fun clearAll()
}
