/*
 * Persists the WebView trace settings through preference properties and computes whether the
 * feature is active. The request and store limits are stored raw and constrained only when read.
 * The SDK flag lives in memory, not in preferences.
 */
package com.instabug.apm.webview.webview_trace.configuration

import com.instabug.apm.configuration.APMConfigurationProvider
import com.instabug.apm.configuration.APMPreferencePropertyFactory
import com.instabug.library.util.LimitConstraintApplier

class WebViewTraceConfigurationProviderImpl(
    private val apmConfig: APMConfigurationProvider,
    private val limitApplier: LimitConstraintApplier,
    preferencePropertyFactory: APMPreferencePropertyFactory,
) : WebViewTraceConfigurationProvider {
    /** Settings **/

    private val featureEnabledPref =
        preferencePropertyFactory.create("key_web_view_trace_feature_enabled", false)

    private val requestLimitPref =
        preferencePropertyFactory.create("key_web_view_trace_request_limit", 200)

    private val storeLimitPref =
        preferencePropertyFactory.create("key_web_view_trace_store_limit", 1000)

    private val maxCallbackThresholdMsPref =
        preferencePropertyFactory.create("key_web_view_trace_max_callback_threshold", 2000)

    private val partialViewEnabledPref =
        preferencePropertyFactory.create("key_web_view_trace_partial_feature_enabled", false)

    private val partialViewPercentagePref =
        preferencePropertyFactory.create("key_web_view_trace_partial_view_percentage", 0.75f)

    override var featureEnabled: Boolean by featureEnabledPref

    /**
     * Not persisted, so it starts as true on each new instance, and reset() leaves it unchanged.
     */
    private var sdkEnabled: Boolean = true
    fun getSdkEnabled(): Boolean = sdkEnabled
    override fun setSdkEnabled(enabled: Boolean) {
        this.sdkEnabled = enabled
    }

    private var _requestLimit: Int by requestLimitPref
    /**
     * The constraint is applied on every read, so callers never see the raw stored value. For
     * example, a stored 200 comes back as whatever limitApplier.applyConstraints(200) returns.
     */
    override var requestLimit: Int
        get() = limitApplier.applyConstraints(_requestLimit)
        set(value) {
            _requestLimit = value
        }

    private var _storeLimit: Int by storeLimitPref
    override var storeLimit: Int
        get() = limitApplier.applyConstraints(_storeLimit)
        set(value) {
            _storeLimit = value
        }

    override var maxCallbackThresholdMs: Int by maxCallbackThresholdMsPref

    override var partialViewEnabled: Boolean by partialViewEnabledPref

    override var partialViewPercentage: Float by partialViewPercentagePref

    /**
     * Needs all four conditions: UI traces on, auto UI loading metrics on, the feature flag on,
     * and the SDK flag on. Any one of them being false disables WebView tracing.
     */
    override val enabled: Boolean
        get() = apmConfig.isUiTraceEnabled && apmConfig.isAutoUiLoadingMetricsEnabled && featureEnabled && getSdkEnabled()

    /**
     * Clears the six persisted preferences but not sdkEnabled.
     */
    override fun reset() {
        featureEnabledPref.clear()
        requestLimitPref.clear()
        storeLimitPref.clear()
        maxCallbackThresholdMsPref.clear()
        partialViewEnabledPref.clear()
        partialViewPercentagePref.clear()
    }
}
