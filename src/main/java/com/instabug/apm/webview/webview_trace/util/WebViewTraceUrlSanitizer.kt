package com.instabug.apm.webview.webview_trace.util

/**
 * Extension point for sanitizing `WebView` URLs used in APM traces.
 */
fun interface WebViewTraceUrlSanitizer {
    /**
     * Null input is allowed and may yield null.
     */
    operator fun invoke(url: String?): String?
}
