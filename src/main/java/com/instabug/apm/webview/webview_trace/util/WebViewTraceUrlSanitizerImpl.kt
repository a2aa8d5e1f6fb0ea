package com.instabug.apm.webview.webview_trace.util

/**
 * Default URL sanitizer for WebView traces.
 *
 * This implementation only adds `https://` to URLs that do not already include a scheme.
 */
class WebViewTraceUrlSanitizerImpl : WebViewTraceUrlSanitizer {
    /**
     * A null URL stays null and is never prefixed.
     */
    override operator fun invoke(url: String?): String? = url?.sanitizeUrlProtocol()

    private fun String.sanitizeUrlProtocol(): String {
        val scheme = Regex("^[a-z][a-z0-9+.-]*://.*", RegexOption.IGNORE_CASE)
        return if (scheme.matches(this)) {
            this
        } else {
            "https://$this"
        }
    }

    companion object
}
