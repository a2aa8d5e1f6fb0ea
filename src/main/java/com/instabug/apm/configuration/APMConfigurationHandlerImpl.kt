/*
 * handleConfiguration turns the raw string into a JSONObject and records whether APM is available.
 * It then either applies every value, or, when APM is off, replays the same appliers with an empty
 * object and resets each feature handler. handleApmConfigurations writes the top-level values and
 * hands each nested object to its own feature applier; featureObject swaps a missing object for an
 * empty one, so absent keys fall back to defaults. The provider is fully updated before any
 * feature handler runs.
 */
package com.instabug.apm.configuration

import com.instabug.apm.di.Provider
import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.networkinterception.configuration.NetworkInterceptionConfigurationProvider
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Takes the APM configuration JSON the backend sends, stores its values in the
 * [APMConfigurationProvider] and the network interception configuration, then passes the same JSON
 * to every feature [ConfigurationHandler].
 *
 * A feature whose object is missing, or whose "enabled" is false, is disabled and its other values
 * go back to their defaults. With APM disabled every feature is disabled and every feature handler
 * is reset.
 */
internal class APMConfigurationHandlerImpl(
    private val configurationProvider: APMConfigurationProvider,
    private val networkInterceptionConfigurationProvider: NetworkInterceptionConfigurationProvider?,
    private val sdkConfigurationHandlersProvider: Provider<Array<ConfigurationHandler>>,
    private val apmConfigurationHandlersProvider: Provider<Array<ConfigurationHandler>>,
    private val logger: Logger
) : APMConfigurationHandler {

    /**
     * A getter, not a stored list: both providers are called on each access. SDK handlers come
     * first in the list, so they run before the APM ones.
     */
    private val featureHandlers: List<ConfigurationHandler>
        get() = sdkConfigurationHandlersProvider().toList() + apmConfigurationHandlersProvider()

    /**
     * Returns true once the configuration was parsed and handled; a null or malformed
     * configuration is logged and changes nothing.
     */
    override fun handleConfiguration(configuration: String?): Boolean {
        // A null string returns false before anything is written, so the previous configuration
        // stays in place.
        if (configuration == null) {
            logger.logSDKProtected("Can't parse APM configurations, object is null.")
            return false
        }
        // The catch returns from handleConfiguration itself, so a malformed string also leaves
        // every stored value untouched.
        val configsJson = try {
            JSONObject(configuration)
        } catch (e: JSONException) {
            logger.logSDKError("Can't parse APM configurations", e)
            return false
        }
        // A missing "enabled" key reads as false, so APM stays off unless the backend turns it on.
        val isApmFeatureAvailable = configsJson.optBoolean(KEY_ENABLED, false)
        // Availability is stored before either branch, so it is already set when the feature
        // handlers run.
        configurationProvider.setAPMFeatureAvailability(isApmFeatureAvailable)
        if (isApmFeatureAvailable) {
            handleApmConfigurations(configsJson)
            // Feature handlers receive the whole top-level object and pick out their own keys.
            featureHandlers.forEach { it.handleConfigurations(configsJson) }
        } else {
            // An empty object disables every feature and restores the default values.
            handleApmConfigurations(JSONObject())
            // reset is called instead of handleConfigurations, so the handlers never read the
            // disabled JSON.
            featureHandlers.forEach { it.reset() }
        }
        // True for both branches: a disabled APM still counts as a handled configuration.
        return true
    }

    /**
     * The top-level values are written first, then each feature in turn from its own nested
     * object.
     */
    private fun handleApmConfigurations(configsJson: JSONObject) {
        configurationProvider.apply {
            setSyncInterval(configsJson.optLong(KEY_SYNC_INTERVAL, DEFAULT_SYNC_INTERVAL_SECONDS))
            setLogLevel(configsJson.optInt(KEY_LOG_LEVEL, DEFAULT_LOG_LEVEL))
            setDebugModeEnabled(configsJson.optBoolean(KEY_DEBUG_MODE_ENABLED, false))
            setCrashDetectionEnabled(configsJson.optBoolean(KEY_CRASH_DETECTION_ENABLED, false))
            // Sending legacy sessions is the one top-level flag that defaults to true when its key
            // is absent.
            setSendLegacyAPMSessions(configsJson.optBoolean(KEY_SEND_LEGACY_SESSIONS, true))
            setShouldDependOnV3Session(configsJson.optBoolean(KEY_DEPEND_ON_V3_SESSION, false))
        }
        // Each feature gets its nested object, or an empty one when the key is missing.
        handleSessionStoreLimit(configsJson.featureObject(KEY_SESSIONS_STORE_LIMIT))
        handleExecutionTraces(configsJson.featureObject(KEY_TRACES))
        handleAppLaunches(configsJson.featureObject(KEY_LAUNCHES))
        handleNetwork(configsJson.featureObject(KEY_NETWORK))
        handleUiTraces(configsJson.featureObject(KEY_UI))
        handleExperiments(configsJson.featureObject(KEY_EXPERIMENTS))
        handleFragmentSpans(configsJson.featureObject(KEY_FRAGMENTS))
    }

    /**
     * optJSONObject also gives null when the value is not an object, so "traces": true is treated
     * like a missing key.
     */
    private fun JSONObject.featureObject(key: String): JSONObject = optJSONObject(key) ?: JSONObject()

    private fun JSONObject.isEnabled(): Boolean = optBoolean(KEY_ENABLED, false)

    /**
     * When disabled, the provider's reset calls run instead of writing false and a default, so the
     * values restored are whatever those reset calls restore.
     */
    private fun handleSessionStoreLimit(json: JSONObject) = configurationProvider.apply {
        if (json.isEnabled()) {
            setSessionStoreLimitEnabled(true)
            // The limit is read only when enabled; {"enabled": true} alone gives 300.
            setSessionStoreLimit(json.optInt(KEY_LIMIT, DEFAULT_SESSION_STORE_LIMIT))
        } else {
            resetSessionStoreLimitEnabledFlag()
            resetSessionStoreLimit()
        }
    }

    /**
     * Limits are written even when the feature is disabled, taken from the JSON or the defaults;
     * e.g. {} gives disabled, 200 per request, 1000 stored and 5 attributes.
     */
    private fun handleExecutionTraces(json: JSONObject) = configurationProvider.apply {
        setExecutionTraceFeatureEnabled(json.isEnabled())
        setExecutionTraceLimitPerRequest(json.optLong(KEY_LIMIT_PER_REQUEST, DEFAULT_REQUEST_LIMIT))
        setExecutionTraceStoreLimit(json.optLong(KEY_STORE_LIMIT, DEFAULT_STORE_LIMIT))
        setExecutionTraceStoreAttributesLimit(json.optInt(KEY_STORE_ATTRIBUTES_LIMIT, DEFAULT_STORE_ATTRIBUTES_LIMIT))
    }

    /**
     * Cold and hot launches always write every value, while warm launches go through reset when
     * disabled. E.g. {"cold": {"enabled": true}} enables cold launches with limits 200 and 1000,
     * disables hot ones and resets warm ones.
     */
    private fun handleAppLaunches(json: JSONObject) = configurationProvider.apply {
        val cold = json.featureObject(KEY_COLD)
        setColdAppLaunchesFeatureEnabled(cold.isEnabled())
        setEndColdAppLaunchFeatureEnabled(cold.optBoolean(KEY_END_API_ENABLED, false))
        setColdAppLaunchesLimitPerRequest(cold.optLong(KEY_LIMIT_PER_REQUEST, DEFAULT_REQUEST_LIMIT))
        setColdAppLaunchesStoreLimit(cold.optLong(KEY_STORE_LIMIT, DEFAULT_STORE_LIMIT))

        val hot = json.featureObject(KEY_HOT)
        setHotAppLaunchesFeatureEnabled(hot.isEnabled())
        setEndHotAppLaunchFeatureEnabled(hot.optBoolean(KEY_END_API_ENABLED, false))
        setHotAppLaunchesLimitPerRequest(hot.optLong(KEY_LIMIT_PER_REQUEST, DEFAULT_REQUEST_LIMIT))
        setHotAppLaunchesStoreLimit(hot.optLong(KEY_STORE_LIMIT, DEFAULT_STORE_LIMIT))

        val warm = json.featureObject(KEY_WARM)
        if (warm.isEnabled()) {
            setWarmAppLaunchFeatureEnabled(true)
            setEndWarmAppLaunchFeatureEnabled(warm.optBoolean(KEY_END_API_ENABLED, false))
            setWarmAppLaunchRequestLimit(warm.optLong(KEY_LIMIT_PER_REQUEST, DEFAULT_REQUEST_LIMIT))
            setWarmAppLaunchStoreLimit(warm.optLong(KEY_STORE_LIMIT, DEFAULT_STORE_LIMIT))
        } else {
            resetWarmAppLaunchConfigurations()
        }
    }

    private fun handleNetwork(json: JSONObject) {
        // Read once, because both the APM provider and the interception provider depend on it.
        val isNetworkEnabled = json.isEnabled()
        configurationProvider.apply {
            setNetworkEnabled(isNetworkEnabled)
            setNetworkLogsLimitPerRequest(json.optLong(KEY_LIMIT_PER_REQUEST, DEFAULT_REQUEST_LIMIT))
            setNetworkLogsStoreLimit(json.optLong(KEY_STORE_LIMIT, DEFAULT_STORE_LIMIT))
            setNetworkLogsStoreAttributesLimit(json.optInt(KEY_STORE_ATTRIBUTES_LIMIT, DEFAULT_STORE_ATTRIBUTES_LIMIT))
            setNetworkGraphQlFeatureEnabled(json.optBoolean(KEY_GRAPHQL_ENABLED, false))
            setNetworkGrpcInterceptionFeatureEnabled(json.optBoolean(KEY_GRPC_ENABLED, false))
            // The W3C object has its own enabled flag; its two header flags are written even when
            // that flag is false.
            val w3c = json.featureObject(KEY_W3C_EXTERNAL_TRACE_ID)
            setW3CNetworkExternalTraceIdFeatureEnabled(w3c.isEnabled())
            setAttachingGeneratedW3CExternalTraceIdFeatureAvailable(w3c.optBoolean(KEY_GENERATED_HEADER_ENABLED, false))
            setAttachingCapturedW3CExternalTraceIdFeatureAvailable(w3c.optBoolean(KEY_CAPTURED_HEADER_ENABLED, false))
        }
        // Skipped when no interception provider was given. The return inside apply leaves
        // handleNetwork, so a disabled network resets the interception settings and writes none of
        // the values below.
        networkInterceptionConfigurationProvider?.apply {
            if (!isNetworkEnabled) {
                reset()
                return
            }
            setNetworkSpansFeatureEnabled(json.optBoolean(KEY_NETWORK_SPANS_ENABLED, false))
            // Native interception and keyword sanitization default to true, unlike the other
            // network flags.
            setCpNativeInterceptionFeatureEnabled(json.optBoolean(KEY_CP_NATIVE_INTERCEPTION_ENABLED, true))
            setKeywordSanitizationFeatureEnabled(json.optBoolean(KEY_KEYWORD_SANITIZATION_ENABLED, true))
            // Any array, even an empty one, replaces the keyword set; a missing key or a non-array
            // value resets it.
            val keywords = json.optJSONArray(KEY_SANITIZATION_KEYWORDS)
            if (keywords != null) setIBGSanitizationKeywords(keywords.toStringSet()) else resetIBGSanitizationKeywords()
        }
    }

    /**
     * The LinkedHashSet keeps first-seen order and drops repeats, and empty strings are skipped;
     * e.g. ["a", "", "b", "a"] gives {"a", "b"}.
     */
    private fun JSONArray.toStringSet(): Set<String> =
        (0 until length()).mapNotNullTo(LinkedHashSet()) { index -> optString(index).takeIf { it.isNotEmpty() } }

    /**
     * The "ui" object also holds the web views object, which the web view handler reads.
     */
    private fun handleUiTraces(json: JSONObject) = configurationProvider.apply {
        // As with execution traces, every UI value is written whether or not the feature is
        // enabled.
        setUiTraceFeatureEnabled(json.isEnabled())
        setUiTraceLimitPerRequest(json.optLong(KEY_LIMIT_PER_REQUEST, DEFAULT_REQUEST_LIMIT))
        setUiTraceStoreLimit(json.optLong(KEY_STORE_LIMIT, DEFAULT_STORE_LIMIT))
        // Thresholds are frame durations in microseconds.
        setUiTraceSmallDropThreshold(json.optDouble(KEY_SMALL_DROP_THRESHOLD, DEFAULT_SMALL_DROP_THRESHOLD_MICRO).toFloat())
        // optDouble gives a Double, which is narrowed to Float for the provider; a missing key
        // gives the default below.
        setUiTraceLargeDropThreshold(json.optDouble(KEY_LARGE_DROP_THRESHOLD, DEFAULT_LARGE_DROP_THRESHOLD_MICRO).toFloat())
        // Hangs, screen loading and the end screen loading API each default to false, read apart
        // from the UI enabled flag.
        setUiHangsFeatureEnabled(json.optBoolean(KEY_UI_HANGS_ENABLED, false))
        setUiLoadingMetricsFeatureEnabled(json.optBoolean(KEY_SCREEN_LOADING_ENABLED, false))
        setEndScreenLoadingFeatureEnabled(json.optBoolean(KEY_END_SCREEN_LOADING_ENABLED, false))
    }

    /**
     * Experiments use an Int limit with their own default instead of the shared Long one.
     */
    private fun handleExperiments(json: JSONObject) = configurationProvider.apply {
        if (json.isEnabled()) {
            setExperimentsFeatureEnabled(true)
            setExperimentsLimitPerRequest(json.optInt(KEY_LIMIT_PER_REQUEST, DEFAULT_EXPERIMENTS_REQUEST_LIMIT))
        } else {
            resetExperimentsFeatureEnabledFlag()
            resetExperimentsLimitPerRequest()
        }
    }

    private fun handleFragmentSpans(json: JSONObject) = configurationProvider.apply {
        if (json.isEnabled()) {
            setFragmentSpansFeatureEnabledFlag(true)
            // Fragment spans take Int limits, so the shared Long defaults are converted.
            setFragmentSpansLimitPerRequest(json.optInt(KEY_LIMIT_PER_REQUEST, DEFAULT_REQUEST_LIMIT.toInt()))
            setFragmentSpansStoreLimit(json.optInt(KEY_STORE_LIMIT, DEFAULT_STORE_LIMIT.toInt()))
        } else {
            resetFragmentSpansFeatureEnabledFlag()
            resetFragmentSpansLimitPerRequest()
            resetFragmentSpansStoreLimit()
        }
    }

    /**
     * Fallback values and JSON keys, private to this handler.
     */
    private companion object {
        // Defaults match the ones in APMConfigurationProviderImpl.
        const val DEFAULT_SYNC_INTERVAL_SECONDS = 21600L
        const val DEFAULT_LOG_LEVEL = 1
        const val DEFAULT_STORE_LIMIT = 1000L
        const val DEFAULT_REQUEST_LIMIT = 200L
        const val DEFAULT_STORE_ATTRIBUTES_LIMIT = 5
        const val DEFAULT_EXPERIMENTS_REQUEST_LIMIT = 200
        /**
         * Used only when the session store limit is enabled.
         */
        const val DEFAULT_SESSION_STORE_LIMIT = 300
        const val DEFAULT_SMALL_DROP_THRESHOLD_MICRO = 16700.0
        const val DEFAULT_LARGE_DROP_THRESHOLD_MICRO = 700000.0

        /**
         * The on/off key, read both at the top level and inside each feature object.
         */
        const val KEY_ENABLED = "enabled"
        const val KEY_SYNC_INTERVAL = "sync_interval"
        const val KEY_LOG_LEVEL = "log_level"
        const val KEY_DEBUG_MODE_ENABLED = "debug_mode_enabled"
        const val KEY_CRASH_DETECTION_ENABLED = "crash_detection_enabled"
        const val KEY_SEND_LEGACY_SESSIONS = "send_legacy_sessions"
        const val KEY_DEPEND_ON_V3_SESSION = "depend_on_v3_session"
        /**
         * The session store limit uses "limit", while the other features use "limit_per_request"
         * and "store_limit".
         */
        const val KEY_LIMIT = "limit"
        const val KEY_LIMIT_PER_REQUEST = "limit_per_request"
        const val KEY_STORE_LIMIT = "store_limit"
        const val KEY_STORE_ATTRIBUTES_LIMIT = "store_attributes_limit"
        const val KEY_END_API_ENABLED = "end_api_enabled"

        /**
         * Names of nested objects: "cold", "hot" and "warm" sit inside "launches", and
         * "w3c_external_trace_id" sits inside "network".
         */
        const val KEY_SESSIONS_STORE_LIMIT = "sessions_store_limit"
        const val KEY_TRACES = "traces"
        const val KEY_LAUNCHES = "launches"
        const val KEY_COLD = "cold"
        const val KEY_HOT = "hot"
        const val KEY_WARM = "warm"
        const val KEY_NETWORK = "network"
        const val KEY_GRAPHQL_ENABLED = "graphql_enabled"
        const val KEY_GRPC_ENABLED = "grpc_enabled"
        const val KEY_W3C_EXTERNAL_TRACE_ID = "w3c_external_trace_id"
        const val KEY_GENERATED_HEADER_ENABLED = "generated_header_enabled"
        const val KEY_CAPTURED_HEADER_ENABLED = "captured_header_enabled"
        const val KEY_NETWORK_SPANS_ENABLED = "network_spans_enabled"
        const val KEY_CP_NATIVE_INTERCEPTION_ENABLED = "cp_native_interception_enabled"
        const val KEY_KEYWORD_SANITIZATION_ENABLED = "keyword_sanitization_enabled"
        const val KEY_SANITIZATION_KEYWORDS = "sanitization_keywords"
        const val KEY_UI = "ui"
        const val KEY_SMALL_DROP_THRESHOLD = "small_drop_threshold"
        const val KEY_LARGE_DROP_THRESHOLD = "large_drop_threshold"
        const val KEY_UI_HANGS_ENABLED = "ui_hangs_enabled"
        const val KEY_SCREEN_LOADING_ENABLED = "screen_loading_enabled"
        const val KEY_END_SCREEN_LOADING_ENABLED = "end_screen_loading_enabled"
        const val KEY_EXPERIMENTS = "experiments"
        const val KEY_FRAGMENTS = "fragments"
    }
}
