package com.instabug.apm.webview.webview_trace.manager

import com.instabug.apm.webview.webview_trace.handler.WebViewTraceEventListener

/**
 * Every method may defer its work to an executor, so the effects can show up after the call
 * returns.
 */
internal interface WebViewTraceManager {
    /**
     * Call this when any APM-root config changes to apply changes if any
     */
    fun onStateChanged()

    /**
     * Applies the SDK-level enabled value once all required features are enabled.
     * [isEnabled]: is set by the user through the setWebViewsEnabled API
     */
    fun setSDKEnabled(isEnabled: Boolean)

    /**
     * 1. Add the listener to the dispatcher
     * 2. Add the listener to the set
     */
    fun registerWebViewEventListener(listener: WebViewTraceEventListener)

    /**
     * 1. Remove the listener from the dispatcher
     * 2. Remove the listener from the set
     */
    fun unregisterWebViewEventListener(listener: WebViewTraceEventListener)
}
