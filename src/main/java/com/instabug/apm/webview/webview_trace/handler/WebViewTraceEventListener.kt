package com.instabug.apm.webview.webview_trace.handler

import com.instabug.apm.webview.dispatch.WebViewEventListener

/**
 * Listener responsible for subscribing to WebView trace events and to UI trace end event.
 *
 */
internal interface WebViewTraceEventListener : WebViewEventListener {


    /**
     * This method gets called when a UI trace ends.
     */
    fun onUiTraceEnded()
}
