/*
 * Holds the web view trace settings as preference-backed properties with defaults: disabled,
 * request limit 200, store limit 1000, callback threshold 2000 ms, partial view off at 0.75. Limit
 * reads go through LimitConstraintApplier, so callers see constrained values while the raw values
 * stay stored. getEnabled combines the APM flags, the stored feature flag and an in-memory
 * initialized flag. reset clears the six stored preferences.
 */
package com.instabug.apm.webview.webview_trace.configuration

import com.instabug.apm.configuration.ApmConfigurationProvider
import com.instabug.apm.configuration.PreferencePropertyFactory
import com.instabug.library.util.LimitConstraintApplier

internal class WebViewTraceConfig(
    private val apmConfig: ApmConfigurationProvider,
    private val limitApplier: LimitConstraintApplier,
    preferencePropertyFactory: PreferencePropertyFactory,
) : WebViewTraceConfigurations {

    private val featureEnabledPreference = preferencePropertyFactory.create(KEY_FEATURE_ENABLED, false)
    private val requestLimitPreference = preferencePropertyFactory.create(KEY_REQUEST_LIMIT, 200)
    private val storeLimitPreference = preferencePropertyFactory.create(KEY_STORE_LIMIT, 1000)
    private val callbackThresholdMs = preferencePropertyFactory.create(KEY_CALLBACK_THRESHOLD_MS, 2000)
    private val partialEnabled = preferencePropertyFactory.create(KEY_PARTIAL_ENABLED, false)
    private val partialPercentage = preferencePropertyFactory.create(KEY_PARTIAL_PERCENTAGE, 0.75f)

    /**
     * Kept in memory only and starts true; reset leaves it untouched.
     */
    private var initialized = true

    /**
     * Raw stored values; the public limit properties read them only through the constraint
     * applier.
     */
    private var _requestLimit by requestLimitPreference
    private var _storeLimit by storeLimitPreference

    override var featureEnabled: Boolean by featureEnabledPreference

    fun isInitialized(): Boolean = initialized

    override fun setInitialized(value: Boolean) {
        initialized = value
    }

    /**
     * The setter stores the raw value, but the getter returns the constrained one, so a read after
     * a write can differ from what was written.
     */
    override var requestLimit: Int
        get() = limitApplier.applyConstraints(_requestLimit)
        set(value) {
            _requestLimit = value
        }

    override var storeLimit: Int
        get() = limitApplier.applyConstraints(_storeLimit)
        set(value) {
            _storeLimit = value
        }

    override var maxCallbackThresholdMs: Int by callbackThresholdMs

    override var partialViewEnabled: Boolean by partialEnabled

    override var partialViewPercentage: Float by partialPercentage

    /**
     * All four must hold; for example, featureEnabled true after setInitialized(false) still gives
     * false.
     */
    override fun getEnabled(): Boolean = apmConfig.isApmEnabled &&
            apmConfig.isWebViewTraceEnabled &&
            featureEnabled &&
            isInitialized()

    /**
     * Clears every stored preference but not the initialized flag.
     */
    override fun reset() {
        featureEnabledPreference.clear()
        requestLimitPreference.clear()
        storeLimitPreference.clear()
        callbackThresholdMs.clear()
        partialEnabled.clear()
        partialPercentage.clear()
    }

    companion object {
        // SharedPreferences keys
        private const val KEY_FEATURE_ENABLED = "key_web_view_trace_feature_enabled"
        private const val KEY_REQUEST_LIMIT = "key_web_view_trace_request_limit"
        private const val KEY_STORE_LIMIT = "key_web_view_trace_store_limit"
        private const val KEY_CALLBACK_THRESHOLD_MS = "key_web_view_trace_max_callback_threshold"
        private const val KEY_PARTIAL_ENABLED =
            "key_web_view_trace_partial_feature_enabled"
        private const val KEY_PARTIAL_PERCENTAGE =
            "key_web_view_trace_partial_view_percentage"
    }
}
