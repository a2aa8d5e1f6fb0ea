/*
 * Reads the ui.webviews section of the APM configuration JSON and writes it into the WebView trace
 * configuration provider. If the section is missing, the provider is reset. If the section is
 * present, its enabled flag decides between caching the limits and resetting them. Parse
 * exceptions are reported and logged rather than thrown.
 */
package com.instabug.apm.webview.webview_trace.configuration

import com.instabug.apm.configuration.ConfigurationHandler
import com.instabug.apm.logger.APMLogger
import com.instabug.library.core.InstabugCore
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.extenstions.constructErrorMessage
import org.json.JSONObject

class WebViewTraceConfigurationHandler(
    private val configurationProvider: WebViewTraceConfigurationProvider,
) : ConfigurationHandler {
    override fun handleConfigurations(configsJson: JSONObject?) {
        // A missing "ui" or "webviews" object at either level leads to a reset.
        val webViewsJson = configsJson?.optJSONObject("ui")?.optJSONObject("webviews")
        if (webViewsJson == null) {
            resetAndLogNotParsed()
            return
        }
        // If parsing throws partway through, values already written to the provider stay, because
        // nothing is rolled back.
        runCatching { parseWebViewConfigs(webViewsJson) }
            .onFailure {
                val message = constructErrorMessage(null, it)
                InstabugCore.reportError(it, message)
                InstabugSDKLogger.e("IBG-Core", message, it)
            }
    }

    private fun parseWebViewConfigs(json: JSONObject) {
        val isEnabled = json.optBoolean("enabled", false)
        // The flag is stored before the branch, yet reset() runs next on the disabled path and
        // also clears it.
        configurationProvider.featureEnabled = isEnabled
        if (isEnabled) {
            cacheWebViewConfigs(json)
        } else {
            reset()
        }
    }

    override fun reset() {
        configurationProvider.reset()
    }

    private fun cacheWebViewConfigs(json: JSONObject) {
        configurationProvider.apply {
            // Each missing key falls back to the same default the provider uses: 200, 1000, 2000
            // ms, false and 0.75. For example, a JSON with only "enabled": true stores a request
            // limit of 200.
            requestLimit = json.optInt("limit_per_request", 200)
            storeLimit = json.optInt("store_limit", 1000)
            maxCallbackThresholdMs = json.optInt("max_callback_threshold_ms", 2000)
            partialViewEnabled = json.optBoolean("partial_enabled", false)
            partialViewPercentage = (json.optDouble("partial_percentage", 0.75)).toFloat()
        }
    }

    private fun resetAndLogNotParsed() {
        APMLogger.logSDKProtected("Can't parse WebViews configurations, object is null.")
        reset()
    }
}
