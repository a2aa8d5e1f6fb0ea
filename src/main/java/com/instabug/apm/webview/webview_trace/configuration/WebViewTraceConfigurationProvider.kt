/*
 * Holds the WebView trace settings and combines them into one enabled state.
 */
package com.instabug.apm.webview.webview_trace.configuration

interface WebViewTraceConfigurationProvider {
    var featureEnabled: Boolean
    fun setSdkEnabled(enabled: Boolean)
    var requestLimit: Int
    var storeLimit: Int
    var maxCallbackThresholdMs: Int
    var partialViewEnabled: Boolean
    var partialViewPercentage: Float
    val enabled: Boolean

    fun reset()
}
