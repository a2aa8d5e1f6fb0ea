package com.instabug.apm.webview.webview_trace.handler

import com.instabug.apm.webview.webview_trace.model.WebViewCacheModel

/**
 * Handler responsible for saving APM WebViewTraces into the cache DB instance
 * and retrieving them from the DB
 *
 */

internal interface APMWebViewTraceCacheHandler {
    /**
     * Implementations return -1 when the insert fails.
     */
    fun insert(webViewModel: WebViewCacheModel, uiTraceId: Long): Long
    fun retrieve(uiTraceId: Long): List<WebViewCacheModel>?
    fun trim(sessionId: String, limit: Int): Int
    /**
     * The limit is the number of newest rows to keep, and the return value is the deleted row
     * count.
     */
    fun trimAll(limit: Int): Int
    fun getSessionIdForUiTrace(uiTraceId: Long): String?
    fun clearAll()
}
