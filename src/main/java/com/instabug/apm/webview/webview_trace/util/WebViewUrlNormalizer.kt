/*
 * Adds a default scheme to URL strings that lack one; null passes through as null.
 */
package com.instabug.apm.webview.webview_trace.util

internal class WebViewUrlNormalizer : StringConverter {
    private fun normalizeUrl(url: String): String {
        return if (URL_SCHEME_REGEX.matches(url)) {
            url
        } else {
            "$DEFAULT_URL_SCHEME://$url"
        }
    }

    override fun invoke(value: String?): String? {
        return value?.let { normalizeUrl(it) }
    }

    companion object {
        private const val DEFAULT_URL_SCHEME = "https"
        private val URL_SCHEME_REGEX = Regex("^[a-z][a-z0-9+.-]*://.*", RegexOption.IGNORE_CASE)
    }
}
