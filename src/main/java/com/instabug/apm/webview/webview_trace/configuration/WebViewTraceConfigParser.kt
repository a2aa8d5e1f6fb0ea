/*
 * Reads the "ui" then "webviews" object from a configuration JSON and writes it into
 * WebViewTraceConfigurations. When enabled, it stores the limits, using the same defaults as
 * WebViewTraceConfig. When disabled, or when the object is missing, it resets the provider. Any
 * error while applying is reported and logged, not rethrown.
 */
package com.instabug.apm.webview.webview_trace.configuration

import com.instabug.apm.configuration.ComposeSpansFeatureConfiguration
import com.instabug.apm.logger.APMLogger
import com.instabug.library.core.InstabugCore
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.extenstions.constructErrorMessage
import org.json.JSONObject

internal class WebViewTraceConfigParser(
    private val provider: WebViewTraceConfigurations,
) : ComposeSpansFeatureConfiguration {

    override fun parse(json: JSONObject?) {
        // Null input or a missing "ui" or "webviews" object gives null here, which leads to the
        // missing-config path.
        val webViews = json?.optJSONObject("ui")?.optJSONObject("webviews")

        if (webViews != null) {
            // Catching Throwable keeps a bad payload from escaping parse, though fields written
            // before the failure stay written.
            try {
                applyEnabledConfig(webViews)
            } catch (t: Throwable) {
                val log = constructErrorMessage(null, t)
                InstabugCore.reportError(t, log)
                InstabugSDKLogger.e(LOG_TAG, log, t)
            }
        } else {
            handleMissingConfig()
        }
    }

    private fun applyEnabledConfig(json: JSONObject) {
        // A missing or non-boolean "enabled" counts as false.
        val isEnabled = json.optBoolean(KEY_ENABLED, false)
        // Written before branching; when it is false, the reset that follows also clears this
        // stored value.
        provider.featureEnabled = isEnabled
        if (isEnabled) {
            applyLimits(json)
        } else {
            reset()
        }
    }

    private fun applyLimits(json: JSONObject) {
        provider.requestLimit = json.optInt(KEY_REQUEST_LIMIT, 200)
        provider.storeLimit = json.optInt(KEY_STORE_LIMIT, 1000)
        provider.maxCallbackThresholdMs = json.optInt(KEY_CALLBACK_THRESHOLD_MS, 2000)
        provider.partialViewEnabled = json.optBoolean(KEY_PARTIAL_ENABLED, false)
        // optDouble gives a double that is narrowed to float, so 0.5 is stored as 0.5f and a
        // missing key as 0.75f.
        provider.partialViewPercentage = (json.optDouble(KEY_PARTIAL_PERCENTAGE, 0.75)).toFloat()
    }

    /**
     * A missing object is handled like a disabled feature, clearing all stored settings.
     */
    private fun handleMissingConfig() {
        APMLogger.logSDKProtected("Can't parse WebViews configurations, object is null.")
        reset()
    }

    override fun reset() {
        provider.reset()
    }

    companion object {
        internal const val KEY_ENABLED = "enabled"
        internal const val KEY_REQUEST_LIMIT = "limit_per_request"
        internal const val KEY_STORE_LIMIT = "store_limit"
        internal const val KEY_CALLBACK_THRESHOLD_MS = "max_callback_threshold_ms"
        internal const val KEY_PARTIAL_ENABLED = "partial_enabled"
        internal const val KEY_PARTIAL_PERCENTAGE = "partial_percentage"
        internal const val LOG_TAG = "IBG-Core"
    }
}
