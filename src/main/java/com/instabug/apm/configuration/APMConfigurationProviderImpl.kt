/*
 * Persists each APM flag, limit, threshold and timestamp as its own property, each bound by
 * delegation to a LazyAPMPreferenceProperty with a fixed key and a default. Setters write the raw
 * value through the delegate, and getters read it back. Count limits pass through the injected
 * LimitConstraintApplier on every read, and the constrained result is never written back. Combined
 * checks such as isAppLaunchEnabled, isUiTraceEnabled or
 * isAttachingGeneratedW3CExternalTraceIdEnabled are built from narrower checks, so turning off one
 * flag, such as APM availability, turns off every combined check that includes it. Delegates kept
 * in their own fields can be reset through clear(), and the same instance also acts as the
 * APMStateProvider that holds the dropped-sessions counter.
 */
package com.instabug.apm.configuration

import com.instabug.library.util.LimitConstraintApplier
import java.util.concurrent.TimeUnit

/**
 * Keeps every APM switch and limit in the APM preferences. Feature flags come from the backend
 * configuration and default to off; SDK switches are set by the host app and default to on. A
 * feature is enabled only when APM, the feature and its SDK switch are all enabled.
 *
 * Store and per-request limits are stored as received and constrained when read.
 */
internal class APMConfigurationProviderImpl(
    private val limitConstraintApplier: LimitConstraintApplier
) : APMConfigurationProvider, APMStateProvider {

    // APM
    private val apmFeatureAvailablePref = LazyAPMPreferenceProperty(KEY_APM_FEATURE_AVAILABLE, false)
    /**
     * Backend-set availability. Every check that goes through isAPMEnabled reads it, so while it
     * is false those checks report disabled whatever their own flags say.
     */
    private var _apmFeatureAvailable by apmFeatureAvailablePref
    /**
     * Host-app switch that defaults to true, so on a fresh install APM turns on as soon as
     * setAPMFeatureAvailability(true) is stored.
     */
    private var _apmSdkEnabled by LazyAPMPreferenceProperty(KEY_APM_SDK_ENABLED, true)
    /**
     * 21600 seconds is six hours. Unlike the count limits, this value is returned without any
     * constraint.
     */
    private var _syncIntervalSeconds by LazyAPMPreferenceProperty(KEY_SYNC_INTERVAL, DEFAULT_SYNC_INTERVAL_SECONDS)
    /**
     * Written and read as given. Nothing in this class compares it with the clock, unlike the
     * sessions request start time.
     */
    private var _lastSyncTimeMillis by LazyAPMPreferenceProperty(KEY_LAST_SYNC_TIME, 0L)
    private var _crashDetectionEnabled by LazyAPMPreferenceProperty(KEY_CRASH_DETECTION_ENABLED, false)
    private var _debugModeEnabled by LazyAPMPreferenceProperty(KEY_DEBUG_MODE_ENABLED, false)
    private var _logLevel by LazyAPMPreferenceProperty(KEY_LOG_LEVEL, DEFAULT_LOG_LEVEL)

    // Execution traces
    private var _executionTraceFeatureEnabled by LazyAPMPreferenceProperty(KEY_EXECUTION_TRACES_FEATURE_ENABLED, false)
    /**
     * Store and per-request limits are kept as Long with Long defaults of 1000 and 200, so their
     * getters go through Long.constrained().
     */
    private var _executionTraceStoreLimit by LazyAPMPreferenceProperty(KEY_EXECUTION_TRACES_STORE_LIMIT, DEFAULT_STORE_LIMIT)
    private var _executionTraceLimitPerRequest by LazyAPMPreferenceProperty(KEY_EXECUTION_TRACES_REQUEST_LIMIT, DEFAULT_REQUEST_LIMIT)
    /**
     * Attributes limits default to 5 and, unlike the store and request limits, are returned
     * exactly as stored.
     */
    private var _executionTraceStoreAttributesLimit by LazyAPMPreferenceProperty(KEY_EXECUTION_TRACES_STORE_ATTRIBUTES_LIMIT, DEFAULT_STORE_ATTRIBUTES_LIMIT)

    // App launches
    private var _coldAppLaunchFeatureEnabled by LazyAPMPreferenceProperty(KEY_COLD_LAUNCH_FEATURE_ENABLED, false)
    private var _coldAppLaunchSdkEnabled by LazyAPMPreferenceProperty(KEY_COLD_LAUNCH_SDK_ENABLED, true)
    /**
     * The end-launch flags are only stored and then read back by isEndAppLaunchFeatureEnabled; no
     * combined check in this class includes them.
     */
    private var _endColdAppLaunchFeatureEnabled by LazyAPMPreferenceProperty(KEY_END_COLD_LAUNCH_FEATURE_ENABLED, false)
    private var _coldAppLaunchStoreLimit by LazyAPMPreferenceProperty(KEY_COLD_LAUNCH_STORE_LIMIT, DEFAULT_STORE_LIMIT)
    private var _coldAppLaunchLimitPerRequest by LazyAPMPreferenceProperty(KEY_COLD_LAUNCH_REQUEST_LIMIT, DEFAULT_REQUEST_LIMIT)
    private var _hotAppLaunchFeatureEnabled by LazyAPMPreferenceProperty(KEY_HOT_LAUNCH_FEATURE_ENABLED, false)
    private var _hotAppLaunchSdkEnabled by LazyAPMPreferenceProperty(KEY_HOT_LAUNCH_SDK_ENABLED, true)
    private var _endHotAppLaunchFeatureEnabled by LazyAPMPreferenceProperty(KEY_END_HOT_LAUNCH_FEATURE_ENABLED, false)
    private var _hotAppLaunchStoreLimit by LazyAPMPreferenceProperty(KEY_HOT_LAUNCH_STORE_LIMIT, DEFAULT_STORE_LIMIT)
    private var _hotAppLaunchLimitPerRequest by LazyAPMPreferenceProperty(KEY_HOT_LAUNCH_REQUEST_LIMIT, DEFAULT_REQUEST_LIMIT)
    /**
     * Warm-launch delegates are kept in fields so resetWarmAppLaunchConfigurations can call
     * clear() on them. The warm SDK switch on the next line is not kept in a field and is left
     * alone by that reset.
     */
    private val warmAppLaunchFeatureEnabledPref = LazyAPMPreferenceProperty(KEY_WARM_LAUNCH_FEATURE_ENABLED, false)
    private var _warmAppLaunchFeatureEnabled by warmAppLaunchFeatureEnabledPref
    private var _warmAppLaunchSdkEnabled by LazyAPMPreferenceProperty(KEY_WARM_LAUNCH_SDK_ENABLED, true)
    private val endWarmAppLaunchFeatureEnabledPref = LazyAPMPreferenceProperty(KEY_END_WARM_LAUNCH_FEATURE_ENABLED, false)
    private var _endWarmAppLaunchFeatureEnabled by endWarmAppLaunchFeatureEnabledPref
    private val warmAppLaunchStoreLimitPref = LazyAPMPreferenceProperty(KEY_WARM_LAUNCH_STORE_LIMIT, DEFAULT_STORE_LIMIT)
    private var _warmAppLaunchStoreLimit by warmAppLaunchStoreLimitPref
    private val warmAppLaunchLimitPerRequestPref = LazyAPMPreferenceProperty(KEY_WARM_LAUNCH_REQUEST_LIMIT, DEFAULT_REQUEST_LIMIT)
    private var _warmAppLaunchLimitPerRequest by warmAppLaunchLimitPerRequestPref

    // Network logs
    private var _networkFeatureEnabled by LazyAPMPreferenceProperty(KEY_NETWORK_FEATURE_ENABLED, false)
    private var _networkLogsLimitPerRequest by LazyAPMPreferenceProperty(KEY_NETWORK_LOGS_REQUEST_LIMIT, DEFAULT_REQUEST_LIMIT)
    private var _networkLogsStoreLimit by LazyAPMPreferenceProperty(KEY_NETWORK_LOGS_STORE_LIMIT, DEFAULT_STORE_LIMIT)
    private var _networkLogsStoreAttributesLimit by LazyAPMPreferenceProperty(KEY_NETWORK_LOGS_STORE_ATTRIBUTES_LIMIT, DEFAULT_STORE_ATTRIBUTES_LIMIT)
    private var _networkGraphQlFeatureEnabled by LazyAPMPreferenceProperty(KEY_NETWORK_GRAPHQL_FEATURE_ENABLED, false)
    private var _networkGrpcInterceptionFeatureEnabled by LazyAPMPreferenceProperty(KEY_NETWORK_GRPC_FEATURE_ENABLED, false)
    /**
     * Master W3C flag. isW3CNetworkExternalTraceIdEnabled needs it together with isNetworkEnabled,
     * and both header variants below need that result as well.
     */
    private var _w3cExternalTraceIdFeatureEnabled by LazyAPMPreferenceProperty(KEY_W3C_EXTERNAL_TRACE_ID_FEATURE_ENABLED, false)
    private var _generatedW3CExternalTraceIdFeatureAvailable by LazyAPMPreferenceProperty(KEY_W3C_GENERATED_HEADER_FEATURE_AVAILABLE, false)
    private var _capturedW3CExternalTraceIdFeatureAvailable by LazyAPMPreferenceProperty(KEY_W3C_CAPTURED_HEADER_FEATURE_AVAILABLE, false)

    // UI traces, UI hangs and UI loading
    private var _uiTraceFeatureEnabled by LazyAPMPreferenceProperty(KEY_UI_TRACE_FEATURE_ENABLED, false)
    private var _uiTraceSdkEnabled by LazyAPMPreferenceProperty(KEY_UI_TRACE_SDK_ENABLED, true)
    private var _uiTraceLimitPerRequest by LazyAPMPreferenceProperty(KEY_UI_TRACE_REQUEST_LIMIT, DEFAULT_REQUEST_LIMIT)
    private var _uiTraceStoreLimit by LazyAPMPreferenceProperty(KEY_UI_TRACE_STORE_LIMIT, DEFAULT_STORE_LIMIT)
    /**
     * The defaults of 16700 µs and 700000 µs are 16.7 ms and 700 ms. Both thresholds are stored as
     * Float and returned without any constraint.
     */
    private var _uiTraceSmallDropThreshold by LazyAPMPreferenceProperty(KEY_UI_TRACE_SMALL_DROP_THRESHOLD, DEFAULT_SMALL_DROP_THRESHOLD_MICRO)
    private var _uiTraceLargeDropThreshold by LazyAPMPreferenceProperty(KEY_UI_TRACE_LARGE_DROP_THRESHOLD, DEFAULT_LARGE_DROP_THRESHOLD_MICRO)
    private var _uiHangsFeatureEnabled by LazyAPMPreferenceProperty(KEY_UI_HANGS_FEATURE_ENABLED, false)
    private var _uiHangsSdkEnabled by LazyAPMPreferenceProperty(KEY_UI_HANGS_SDK_ENABLED, true)
    private var _uiLoadingMetricsFeatureEnabled by LazyAPMPreferenceProperty(KEY_UI_LOADING_FEATURE_ENABLED, false)
    private var _uiLoadingMetricsSdkEnabled by LazyAPMPreferenceProperty(KEY_UI_LOADING_SDK_ENABLED, true)
    private var _endScreenLoadingFeatureEnabled by LazyAPMPreferenceProperty(KEY_END_SCREEN_LOADING_FEATURE_ENABLED, false)

    // Experiments
    private val experimentsFeatureEnabledPref = LazyAPMPreferenceProperty(KEY_EXPERIMENTS_FEATURE_ENABLED, false)
    private var _experimentsFeatureEnabled by experimentsFeatureEnabledPref
    /**
     * An Int default of 200 makes this limit Int-typed, so its getter uses Int.constrained()
     * directly.
     */
    private val experimentsLimitPerRequestPref = LazyAPMPreferenceProperty(KEY_EXPERIMENTS_REQUEST_LIMIT, DEFAULT_EXPERIMENTS_REQUEST_LIMIT)
    private var _experimentsLimitPerRequest by experimentsLimitPerRequestPref

    // Sessions
    private var _lastApmSessionsRequestStartedAt by LazyAPMPreferenceProperty(KEY_LAST_SESSIONS_REQUEST_STARTED_AT, 0L)
    private var _apmSessionsLimitedUntilMinutes by LazyAPMPreferenceProperty(KEY_SESSIONS_LIMITED_UNTIL, 0)
    /**
     * Defaults to true, the opposite of the V3 dependency flag below, so legacy sessions are
     * reported as sendable until setSendLegacyAPMSessions(false) is stored.
     */
    private var _sendLegacyAPMSessions by LazyAPMPreferenceProperty(KEY_SEND_LEGACY_SESSIONS, true)
    private var _dependOnV3Session by LazyAPMPreferenceProperty(KEY_DEPEND_ON_V3_SESSION, false)
    /**
     * The session store limit flag and the limit (default 300) are kept as delegates so each has
     * its own reset method.
     */
    private val sessionStoreLimitEnabledPref = LazyAPMPreferenceProperty(KEY_SESSION_STORE_LIMIT_ENABLED, false)
    private var _sessionStoreLimitEnabled by sessionStoreLimitEnabledPref
    private val sessionStoreLimitPref = LazyAPMPreferenceProperty(KEY_SESSION_STORE_LIMIT, DEFAULT_SESSION_STORE_LIMIT)
    private var _sessionStoreLimit by sessionStoreLimitPref
    /**
     * Counter for the APMStateProvider side. It starts at 0 and is changed only by the increment,
     * reset and clearState methods.
     */
    private val storeLimitDroppedSessionsCountPref = LazyAPMPreferenceProperty(KEY_STORE_LIMIT_DROPPED_SESSIONS_COUNT, 0)
    private var _droppedSessionsCount by storeLimitDroppedSessionsCountPref

    // Fragment spans
    private val fragmentSpansFeatureEnabledPref = LazyAPMPreferenceProperty(KEY_FRAGMENT_SPANS_FEATURE_ENABLED, false)
    private var _fragmentSpansFeatureEnabled by fragmentSpansFeatureEnabledPref
    private var _fragmentSpansSdkEnabled by LazyAPMPreferenceProperty(KEY_FRAGMENT_SPANS_SDK_ENABLED, true)
    /**
     * DEFAULT_STORE_LIMIT.toInt() and DEFAULT_REQUEST_LIMIT.toInt() give Int defaults of 1000 and
     * 200, so these limits are Int-typed, unlike the Long launch and trace limits.
     */
    private val fragmentSpansStoreLimitPref = LazyAPMPreferenceProperty(KEY_FRAGMENT_SPANS_STORE_LIMIT, DEFAULT_STORE_LIMIT.toInt())
    private var _fragmentSpansStoreLimit by fragmentSpansStoreLimitPref
    private val fragmentSpansLimitPerRequestPref = LazyAPMPreferenceProperty(KEY_FRAGMENT_SPANS_REQUEST_LIMIT, DEFAULT_REQUEST_LIMIT.toInt())
    private var _fragmentSpansLimitPerRequest by fragmentSpansLimitPerRequestPref

    /**
     * Narrows to Int before applying the constraints, then widens the result back to Long. toInt()
     * keeps only the low 32 bits, so a stored 5000000000 reaches the applier as 705032704.
     */
    private fun Long.constrained(): Long = limitConstraintApplier.applyConstraints(toInt()).toLong()

    /**
     * Used by the Int-typed limits. The applier's result is returned and never stored, so the
     * preference keeps the value as received.
     */
    private fun Int.constrained(): Int = limitConstraintApplier.applyConstraints(this)

    // APM

    override fun setAPMFeatureAvailability(isOTAEnabled: Boolean) {
        // Stored as given and returned by isAPMFeatureAvailable. isAPMEnabled also needs the SDK
        // switch.
        _apmFeatureAvailable = isOTAEnabled
    }

    override fun isAPMFeatureAvailable(): Boolean = _apmFeatureAvailable

    override fun isAPMSdkEnabled(): Boolean = _apmSdkEnabled

    override fun setAPMSdkEnabled(isSdkEnabled: Boolean) {
        _apmSdkEnabled = isSdkEnabled
    }

    /**
     * Both values must be true. For example, availability true with the SDK switch set to false
     * gives false, and every feature check that includes this one then also gives false.
     */
    override fun isAPMEnabled(): Boolean = isAPMFeatureAvailable() && isAPMSdkEnabled()

    override fun getSyncInterval(): Long = _syncIntervalSeconds

    override fun setSyncInterval(syncInterval: Long) {
        _syncIntervalSeconds = syncInterval
    }

    override fun getLastSyncTime(): Long = _lastSyncTimeMillis

    override fun setLastSyncTime(lastSyncTime: Long) {
        _lastSyncTimeMillis = lastSyncTime
    }

    override fun setCrashDetectionEnabled(isCrashDetectionEnabled: Boolean) {
        _crashDetectionEnabled = isCrashDetectionEnabled
    }

    /**
     * A plain stored flag, default false. Like debug mode, it is not combined with isAPMEnabled
     * here.
     */
    override fun isCrashDetectionEnabled(): Boolean = _crashDetectionEnabled

    override fun setDebugModeEnabled(isDebugModeEnabled: Boolean) {
        _debugModeEnabled = isDebugModeEnabled
    }

    override fun isDebugModeEnabled(): Boolean = _debugModeEnabled

    /**
     * Returned unchanged, with no range check on the stored level.
     */
    override fun getLogLevel(): Int = _logLevel

    override fun setLogLevel(logLevel: Int) {
        _logLevel = logLevel
    }

    // Execution traces

    override fun isExecutionTraceFeatureEnabled(): Boolean = _executionTraceFeatureEnabled

    override fun setExecutionTraceFeatureEnabled(isExecutionTraceFeatureEnabled: Boolean) {
        _executionTraceFeatureEnabled = isExecutionTraceFeatureEnabled
    }

    /**
     * The stored Long passes through the constraint applier on every read. Setting 5000 stores
     * 5000, and the value returned depends on the applier.
     */
    override fun getExecutionTraceStoreLimit(): Long = _executionTraceStoreLimit.constrained()

    override fun setExecutionTraceStoreLimit(executionTraceStoreLimit: Long) {
        _executionTraceStoreLimit = executionTraceStoreLimit
    }

    override fun getExecutionTraceLimitPerRequest(): Long = _executionTraceLimitPerRequest.constrained()

    override fun setExecutionTraceLimitPerRequest(executionTraceLimitPerRequest: Long) {
        _executionTraceLimitPerRequest = executionTraceLimitPerRequest
    }

    /**
     * No constraint here, so an attributes limit of 0 or below is returned as is.
     */
    override fun getExecutionTraceStoreAttributesLimit(): Int = _executionTraceStoreAttributesLimit

    override fun setExecutionTraceStoreAttributesLimit(executionTracesStoreAttributesLimit: Int) {
        _executionTraceStoreAttributesLimit = executionTracesStoreAttributesLimit
    }

    // App launches

    override fun isColdAppLaunchesFeatureEnabled(): Boolean = _coldAppLaunchFeatureEnabled

    override fun isHotAppLaunchesFeatureEnabled(): Boolean = _hotAppLaunchFeatureEnabled

    override fun setHotAppLaunchesFeatureEnabled(isHotAppLaunchesFeatureEnabled: Boolean) {
        _hotAppLaunchFeatureEnabled = isHotAppLaunchesFeatureEnabled
    }

    override fun setColdAppLaunchesFeatureEnabled(isColdAppLaunchesFeatureEnabled: Boolean) {
        _coldAppLaunchFeatureEnabled = isColdAppLaunchesFeatureEnabled
    }

    /**
     * Launch limit setters store raw values. Constraints are applied only in
     * getAppLaunchStoreLimit and getAppLaunchRequestLimit.
     */
    override fun setColdAppLaunchesStoreLimit(coldAppLaunchesStoreLimit: Long) {
        _coldAppLaunchStoreLimit = coldAppLaunchesStoreLimit
    }

    override fun setHotAppLaunchesStoreLimit(hotAppLaunchesStoreLimit: Long) {
        _hotAppLaunchStoreLimit = hotAppLaunchesStoreLimit
    }

    override fun setColdAppLaunchesLimitPerRequest(coldAppLaunchesLimitPerRequest: Long) {
        _coldAppLaunchLimitPerRequest = coldAppLaunchesLimitPerRequest
    }

    override fun setHotAppLaunchesLimitPerRequest(hotAppLaunchesLimitPerRequest: Long) {
        _hotAppLaunchLimitPerRequest = hotAppLaunchesLimitPerRequest
    }

    /**
     * SDK switches default to true, so a launch type passes isAppLaunchEnabled once APM and its
     * feature flag are on, unless the host app sets this to false.
     */
    override fun setColdAppLaunchSDKEnabled(isColdAppLaunchSdkEnabled: Boolean) {
        _coldAppLaunchSdkEnabled = isColdAppLaunchSdkEnabled
    }

    override fun setHotAppLaunchSDKEnabled(isHotAppLaunchSdkEnabled: Boolean) {
        _hotAppLaunchSdkEnabled = isHotAppLaunchSdkEnabled
    }

    override fun setEndColdAppLaunchFeatureEnabled(isEndColdAppLaunchFeatureEnabled: Boolean) {
        _endColdAppLaunchFeatureEnabled = isEndColdAppLaunchFeatureEnabled
    }

    override fun setEndHotAppLaunchFeatureEnabled(isEndHotAppLaunchFeatureEnabled: Boolean) {
        _endHotAppLaunchFeatureEnabled = isEndHotAppLaunchFeatureEnabled
    }

    override fun setWarmAppLaunchFeatureEnabled(isWarmAppLaunchFeatureEnabled: Boolean) {
        _warmAppLaunchFeatureEnabled = isWarmAppLaunchFeatureEnabled
    }

    override fun isWarmAppLaunchFeatureEnabled(): Boolean = _warmAppLaunchFeatureEnabled

    /**
     * Stored in the per-request property. getAppLaunchRequestLimit("warm") returns it after the
     * constraint is applied.
     */
    override fun setWarmAppLaunchRequestLimit(warmAppLaunchRequestLimit: Long) {
        _warmAppLaunchLimitPerRequest = warmAppLaunchRequestLimit
    }

    override fun setWarmAppLaunchStoreLimit(warmAppLaunchStoreLimit: Long) {
        _warmAppLaunchStoreLimit = warmAppLaunchStoreLimit
    }

    override fun setEndWarmAppLaunchFeatureEnabled(isEndWarmAppLaunchFeatureEnabled: Boolean) {
        _endWarmAppLaunchFeatureEnabled = isEndWarmAppLaunchFeatureEnabled
    }

    override fun setWarmAppLaunchSdkEnabled(isWarmAppLaunchSdkEnabled: Boolean) {
        _warmAppLaunchSdkEnabled = isWarmAppLaunchSdkEnabled
    }

    /**
     * Clears what the backend set for warm launches; the SDK switch keeps its value.
     */
    override fun resetWarmAppLaunchConfigurations() {
        // Only these four delegates are cleared. Each has its own key, so the order of the calls
        // does not matter.
        warmAppLaunchFeatureEnabledPref.clear()
        endWarmAppLaunchFeatureEnabledPref.clear()
        warmAppLaunchStoreLimitPref.clear()
        warmAppLaunchLimitPerRequestPref.clear()
    }

    /**
     * True if any launch type passes isAppLaunchEnabled. Evaluation stops at the first true, so
     * when cold is enabled the hot and warm flags are not read.
     */
    override fun isAppLaunchesEnabled(): Boolean =
        isAppLaunchEnabled(APP_LAUNCH_COLD) || isAppLaunchEnabled(APP_LAUNCH_HOT) || isAppLaunchEnabled(APP_LAUNCH_WARM)

    /**
     * The type-keyed members below read "cold" and "warm" values for those types; any other type
     * gets the hot values, as the sync counts any other type as hot.
     */
    override fun getAppLaunchStoreLimit(type: String): Long = when (type) {
        // Matching uses exact String equality, so "Cold" or "COLD" fall to the hot branch.
        // Whichever Long is chosen then goes through constrained().
        APP_LAUNCH_COLD -> _coldAppLaunchStoreLimit
        APP_LAUNCH_WARM -> _warmAppLaunchStoreLimit
        else -> _hotAppLaunchStoreLimit
    }.constrained()

    /**
     * Same dispatch as the store limit. "warm" returns the warm per-request limit (default 200)
     * after the constraint is applied, and any unknown type returns the hot one.
     */
    override fun getAppLaunchRequestLimit(type: String): Long = when (type) {
        APP_LAUNCH_COLD -> _coldAppLaunchLimitPerRequest
        APP_LAUNCH_WARM -> _warmAppLaunchLimitPerRequest
        else -> _hotAppLaunchLimitPerRequest
    }.constrained()

    /**
     * Feature flags only. For the full decision use isAppLaunchEnabled, which also checks APM and
     * the SDK switch.
     */
    override fun isAppLaunchFeatureEnabled(type: String): Boolean = when (type) {
        APP_LAUNCH_COLD -> _coldAppLaunchFeatureEnabled
        APP_LAUNCH_WARM -> _warmAppLaunchFeatureEnabled
        else -> _hotAppLaunchFeatureEnabled
    }

    override fun isAppLaunchSdkEnabled(type: String): Boolean = when (type) {
        APP_LAUNCH_COLD -> _coldAppLaunchSdkEnabled
        APP_LAUNCH_WARM -> _warmAppLaunchSdkEnabled
        else -> _hotAppLaunchSdkEnabled
    }

    /**
     * End flags are not gated by isAPMEnabled here, so callers that need both must check each one.
     */
    override fun isEndAppLaunchFeatureEnabled(type: String): Boolean = when (type) {
        APP_LAUNCH_COLD -> _endColdAppLaunchFeatureEnabled
        APP_LAUNCH_WARM -> _endWarmAppLaunchFeatureEnabled
        else -> _endHotAppLaunchFeatureEnabled
    }

    /**
     * Three checks in order: APM availability and SDK switch, then the type's feature flag, then
     * its SDK switch. For example, "hot" with the hot feature on but its SDK switch off gives
     * false.
     */
    override fun isAppLaunchEnabled(type: String): Boolean =
        isAPMEnabled() && isAppLaunchFeatureEnabled(type) && isAppLaunchSdkEnabled(type)

    // Network logs

    override fun isNetworkFeatureEnabled(): Boolean = _networkFeatureEnabled

    /**
     * Only availability, the APM SDK switch and the network flag count. The GraphQL and gRPC flags
     * are read separately and are not part of this check.
     */
    override fun isNetworkEnabled(): Boolean = isAPMEnabled() && isNetworkFeatureEnabled()

    /**
     * Sets the backend network logs flag; network logs have no SDK switch.
     */
    override fun setNetworkEnabled(isNetworkEnabled: Boolean) {
        _networkFeatureEnabled = isNetworkEnabled
    }

    /**
     * The stored raw value is constrained on each read, default 200.
     */
    override fun getNetworkLogsRequestLimit(): Long = _networkLogsLimitPerRequest.constrained()

    override fun setNetworkLogsLimitPerRequest(networkLogsLimitPerRequest: Long) {
        _networkLogsLimitPerRequest = networkLogsLimitPerRequest
    }

    /**
     * Reads the same property that setNetworkLogsStoreLimit writes, constrained on read, default
     * 1000.
     */
    override fun getNetworkLogsCacheLimit(): Long = _networkLogsStoreLimit.constrained()

    override fun setNetworkLogsStoreLimit(networkLogsStoreLimit: Long) {
        _networkLogsStoreLimit = networkLogsStoreLimit
    }

    override fun setNetworkLogsStoreAttributesLimit(networkLogsStoreAttributesLimit: Int) {
        _networkLogsStoreAttributesLimit = networkLogsStoreAttributesLimit
    }

    /**
     * Returned without any constraint, default 5.
     */
    override fun getNetworkLogsStoreAttributesLimit(): Int = _networkLogsStoreAttributesLimit

    /**
     * The GraphQL and gRPC getters return the bare flags, without isNetworkEnabled or
     * isAPMEnabled.
     */
    override fun isNetworkGraphQlFeatureEnabled(): Boolean = _networkGraphQlFeatureEnabled

    override fun setNetworkGraphQlFeatureEnabled(isNetworkGraphQlFeatureEnabled: Boolean) {
        _networkGraphQlFeatureEnabled = isNetworkGraphQlFeatureEnabled
    }

    override fun isNetworkGrpcInterceptionFeatureEnabled(): Boolean = _networkGrpcInterceptionFeatureEnabled

    override fun setNetworkGrpcInterceptionFeatureEnabled(isNetworkGrpcInterceptionFeatureEnabled: Boolean) {
        _networkGrpcInterceptionFeatureEnabled = isNetworkGrpcInterceptionFeatureEnabled
    }

    /**
     * Adds the W3C flag on top of isNetworkEnabled, so four flags are needed: APM availability,
     * the APM SDK switch, the network flag and this flag.
     */
    override fun isW3CNetworkExternalTraceIdEnabled(): Boolean =
        isNetworkEnabled() && _w3cExternalTraceIdFeatureEnabled

    override fun setW3CNetworkExternalTraceIdFeatureEnabled(isW3CNetworkExternalTraceIdFeatureEnabled: Boolean) {
        _w3cExternalTraceIdFeatureEnabled = isW3CNetworkExternalTraceIdFeatureEnabled
    }

    /**
     * These setters store the availability flags only. The Enabled getters below add the full W3C
     * chain on top.
     */
    override fun setAttachingGeneratedW3CExternalTraceIdFeatureAvailable(isAvailable: Boolean) {
        _generatedW3CExternalTraceIdFeatureAvailable = isAvailable
    }

    override fun setAttachingCapturedW3CExternalTraceIdFeatureAvailable(isAvailable: Boolean) {
        _capturedW3CExternalTraceIdFeatureAvailable = isAvailable
    }

    override fun isAttachingGeneratedW3CExternalTraceIdFeatureAvailable(): Boolean =
        _generatedW3CExternalTraceIdFeatureAvailable

    /**
     * Five flags in all: the four behind isW3CNetworkExternalTraceIdEnabled plus generated-header
     * availability. The captured variant below is built the same way, and neither variant depends
     * on the other.
     */
    override fun isAttachingGeneratedW3CExternalTraceIdEnabled(): Boolean =
        isW3CNetworkExternalTraceIdEnabled() && isAttachingGeneratedW3CExternalTraceIdFeatureAvailable()

    override fun isAttachingCapturedW3CExternalTraceIdFeatureAvailable(): Boolean =
        _capturedW3CExternalTraceIdFeatureAvailable

    override fun isAttachingCapturedW3CExternalTraceIdEnabled(): Boolean =
        isW3CNetworkExternalTraceIdEnabled() && isAttachingCapturedW3CExternalTraceIdFeatureAvailable()

    // UI traces, UI hangs and UI loading

    /**
     * Drop thresholds are frame durations in microseconds.
     */
    override fun getUiTraceLargeDropThreshold(): Float = _uiTraceLargeDropThreshold

    /**
     * Stored as given, with no constraint applied.
     */
    override fun setUiTraceLargeDropThreshold(uiTraceLargeDropThreshold: Float) {
        _uiTraceLargeDropThreshold = uiTraceLargeDropThreshold
    }

    override fun getUiTraceSmallDropThreshold(): Float = _uiTraceSmallDropThreshold

    override fun setUiTraceSmallDropThreshold(uiTraceSmallDropThreshold: Float) {
        _uiTraceSmallDropThreshold = uiTraceSmallDropThreshold
    }

    /**
     * Constrained on read, like the other Long limits, default 200.
     */
    override fun getUiTraceLimitPerRequest(): Long = _uiTraceLimitPerRequest.constrained()

    override fun setUiTraceLimitPerRequest(uiTraceLimitPerRequest: Long) {
        _uiTraceLimitPerRequest = uiTraceLimitPerRequest
    }

    override fun getUiTraceStoreLimit(): Long = _uiTraceStoreLimit.constrained()

    override fun setUiTraceStoreLimit(uiTraceStoreLimit: Long) {
        _uiTraceStoreLimit = uiTraceStoreLimit
    }

    /**
     * Host-app switch, default true, checked only as part of isUiTraceEnabled in the combined
     * checks.
     */
    override fun isUiTraceSdkEnabled(): Boolean = _uiTraceSdkEnabled

    override fun setUiTraceSdkEnabled(isUiTraceSdkEnabled: Boolean) {
        _uiTraceSdkEnabled = isUiTraceSdkEnabled
    }

    override fun isUiTraceFeatureEnabled(): Boolean = _uiTraceFeatureEnabled

    override fun setUiTraceFeatureEnabled(isUiTraceFeatureEnabled: Boolean) {
        _uiTraceFeatureEnabled = isUiTraceFeatureEnabled
    }

    /**
     * Base for isAutoUiHangsEnabled and isAutoUiLoadingMetricsFullyEnabled, so turning off any of
     * its four flags turns off both of those checks.
     */
    override fun isUiTraceEnabled(): Boolean =
        isAPMEnabled() && isUiTraceFeatureEnabled() && isUiTraceSdkEnabled()

    override fun isUiHangsFeatureEnabled(): Boolean = _uiHangsFeatureEnabled

    override fun setUiHangsFeatureEnabled(isUiHangsFeatureEnabled: Boolean) {
        _uiHangsFeatureEnabled = isUiHangsFeatureEnabled
    }

    /**
     * This switch has no getter here; it is read only inside isAutoUiHangsEnabled.
     */
    override fun setUiHangsSdkEnabled(isUiHangsEnabled: Boolean) {
        _uiHangsSdkEnabled = isUiHangsEnabled
    }

    /**
     * Six flags must all be true: APM availability and SDK switch, UI trace feature flag and SDK
     * switch, then the hangs feature flag and its SDK switch.
     */
    override fun isAutoUiHangsEnabled(): Boolean =
        isUiTraceEnabled() && isUiHangsFeatureEnabled() && _uiHangsSdkEnabled

    override fun isUiLoadingMetricsFeatureEnabled(): Boolean = _uiLoadingMetricsFeatureEnabled

    override fun setUiLoadingMetricsFeatureEnabled(isUiLoadingMetricsFeatureEnabled: Boolean) {
        _uiLoadingMetricsFeatureEnabled = isUiLoadingMetricsFeatureEnabled
    }

    /**
     * Default true, so UI loading depends only on the backend flag unless the host app turns it
     * off.
     */
    override fun isUiLoadingMetricsSdkEnabled(): Boolean = _uiLoadingMetricsSdkEnabled

    override fun setUiLoadingMetricsSdkEnabled(isUiLoadingMetricsSdkEnabled: Boolean) {
        _uiLoadingMetricsSdkEnabled = isUiLoadingMetricsSdkEnabled
    }

    /**
     * The UI loading flags alone; callers combine it with [isUiTraceEnabled] where they need both.
     */
    override fun isAutoUiLoadingMetricsEnabled(): Boolean =
        isUiLoadingMetricsFeatureEnabled() && isUiLoadingMetricsSdkEnabled()

    /**
     * Screen loading is captured against automatic UI traces, so it needs them enabled too.
     */
    override fun isAutoUiLoadingMetricsFullyEnabled(): Boolean =
        isUiTraceEnabled() && isAutoUiLoadingMetricsEnabled()

    /**
     * Only stored and read back; nothing in this class combines it with the UI trace or UI loading
     * checks.
     */
    override fun setEndScreenLoadingFeatureEnabled(isEndScreenLoadingFeatureEnabled: Boolean) {
        _endScreenLoadingFeatureEnabled = isEndScreenLoadingFeatureEnabled
    }

    override fun isEndScreenLoadingFeatureEnabled(): Boolean = _endScreenLoadingFeatureEnabled

    // Experiments

    override fun setExperimentsFeatureEnabled(isExperimentsFeatureEnabled: Boolean) {
        _experimentsFeatureEnabled = isExperimentsFeatureEnabled
    }

    /**
     * Clears only the flag; the request limit has its own reset.
     */
    override fun resetExperimentsFeatureEnabledFlag() {
        experimentsFeatureEnabledPref.clear()
    }

    override fun isExperimentsFeatureEnabled(): Boolean = _experimentsFeatureEnabled

    override fun setExperimentsLimitPerRequest(experimentsLimitPerRequest: Int) {
        _experimentsLimitPerRequest = experimentsLimitPerRequest
    }

    override fun resetExperimentsLimitPerRequest() {
        experimentsLimitPerRequestPref.clear()
    }

    /**
     * Int-typed and constrained on read, default 200.
     */
    override fun getExperimentsLimitPerRequest(): Int = _experimentsLimitPerRequest.constrained()

    // Sessions

    override fun setLastApmSessionsRequestStartedAt(time: Long) {
        // A value of 0 or less turns the rate limit off, because isApmSessionsRateLimited returns
        // false for it.
        _lastApmSessionsRequestStartedAt = time
    }

    /**
     * Given in minutes and converted to milliseconds only when the limit is checked.
     */
    override fun setApmSessionsLimitedUntil(minutes: Int) {
        _apmSessionsLimitedUntilMinutes = minutes
    }

    /**
     * Limited while the given minutes have not passed since the last sessions request started; a
     * finished request resets the start time to 0, which ends the limit.
     */
    override fun isApmSessionsRateLimited(): Boolean {
        // Read once into a local, so the guard and the sum use the same value.
        val requestStartedAt = _lastApmSessionsRequestStartedAt
        // 0 is both the default and the value that ends the limit, so a non-positive start time is
        // never rate-limited.
        if (requestStartedAt <= 0L) return false
        // Example: a start of 1000000 ms with 5 minutes gives 1000000 + 300000 = 1300000.
        val limitedUntil = requestStartedAt + TimeUnit.MINUTES.toMillis(_apmSessionsLimitedUntilMinutes.toLong())
        // The comparison is strict, so at exactly 1300000 the limit has ended. With 0 minutes the
        // end equals the start, so the method reports limited only while the clock reads earlier
        // than the start time.
        return System.currentTimeMillis() < limitedUntil
    }

    override fun setSendLegacyAPMSessions(sendLegacyAPMSessions: Boolean) {
        _sendLegacyAPMSessions = sendLegacyAPMSessions
    }

    override fun shouldSendLegacyAPMSessions(): Boolean = _sendLegacyAPMSessions

    /**
     * The flag and the limit are separate; getSessionStoreLimit returns a limit whether or not
     * this flag is set.
     */
    override fun setSessionStoreLimitEnabled(isEnabled: Boolean) {
        _sessionStoreLimitEnabled = isEnabled
    }

    override fun isSessionStoreLimitEnabled(): Boolean = _sessionStoreLimitEnabled

    override fun resetSessionStoreLimitEnabledFlag() {
        sessionStoreLimitEnabledPref.clear()
    }

    override fun setSessionStoreLimit(limit: Int) {
        _sessionStoreLimit = limit
    }

    /**
     * Default 300, constrained on read.
     */
    override fun getSessionStoreLimit(): Int = _sessionStoreLimit.constrained()

    override fun resetSessionStoreLimit() {
        sessionStoreLimitPref.clear()
    }

    /**
     * Default false and only stored and read back; this class does not combine it with the legacy
     * sessions flag.
     */
    override fun setShouldDependOnV3Session(shouldDependOnV3Session: Boolean) {
        _dependOnV3Session = shouldDependOnV3Session
    }

    override fun shouldDependOnV3Session(): Boolean = _dependOnV3Session

    // Fragment spans

    override fun getFragmentSpansStoreLimit(): Int = _fragmentSpansStoreLimit.constrained()

    /**
     * Int-typed, default 200, constrained on read, like the fragment store limit (default 1000).
     */
    override fun getFragmentSpansLimitPerRequest(): Int = _fragmentSpansLimitPerRequest.constrained()

    override fun setFragmentSpansFeatureEnabledFlag(isEnabled: Boolean) {
        _fragmentSpansFeatureEnabled = isEnabled
    }

    override fun setFragmentSpansStoreLimit(limit: Int) {
        _fragmentSpansStoreLimit = limit
    }

    override fun setFragmentSpansLimitPerRequest(limitPerRequest: Int) {
        _fragmentSpansLimitPerRequest = limitPerRequest
    }

    override fun isFragmentSpansFeatureEnabled(): Boolean = _fragmentSpansFeatureEnabled

    /**
     * Each fragment reset clears one delegate; the SDK switch has no reset.
     */
    override fun resetFragmentSpansFeatureEnabledFlag() {
        fragmentSpansFeatureEnabledPref.clear()
    }

    override fun resetFragmentSpansStoreLimit() {
        fragmentSpansStoreLimitPref.clear()
    }

    override fun resetFragmentSpansLimitPerRequest() {
        fragmentSpansLimitPerRequestPref.clear()
    }

    /**
     * The fragment SDK switch has no getter here; it is read only in isFragmentSpansEnabled.
     */
    override fun setFragmentSpansSDKEnabled(fragmentSpanEnabled: Boolean) {
        _fragmentSpansSdkEnabled = fragmentSpanEnabled
    }

    /**
     * Three checks: isAPMEnabled, the backend fragment flag and the SDK switch, in that order, so
     * the later values are read only when the earlier ones are true.
     */
    override fun isFragmentSpansEnabled(): Boolean =
        isAPMEnabled() && isFragmentSpansFeatureEnabled() && _fragmentSpansSdkEnabled

    // APMStateProvider

    override val storeLimitDroppedSessionsCount: Int
        get() = _droppedSessionsCount

    /**
     * Synchronized on this instance, so the read and the write of += happen as one step for
     * callers of this method. For example, two calls adding 2 and 3 to 10 leave 15.
     */
    @Synchronized
    override fun incrementStoreLimitDroppedSessionsCount(count: Int) {
        _droppedSessionsCount += count
    }

    /**
     * Clears the counter's preference through its delegate rather than writing a value.
     */
    override fun clearState() {
        storeLimitDroppedSessionsCountPref.clear()
    }

    /**
     * Writes 0 through the property instead of clearing the preference.
     */
    override fun resetStoreLimitDroppedSessionCount() {
        _droppedSessionsCount = 0
    }

    /**
     * Private to this class, so these keys and defaults are not visible outside it.
     */
    private companion object {
        /**
         * Type strings matched by the launch getters. Only "cold" and "warm" select their own
         * values; any other string gets the hot values.
         */
        const val APP_LAUNCH_COLD = "cold"
        const val APP_LAUNCH_HOT = "hot"
        const val APP_LAUNCH_WARM = "warm"

        /**
         * Six hours in seconds.
         */
        const val DEFAULT_SYNC_INTERVAL_SECONDS = 21600L
        // 1 prints errors only; see Logger.shouldPrintLog.
        const val DEFAULT_LOG_LEVEL = 1
        /**
         * Shared defaults of 1000 stored items and 200 per request for the Long limits. Fragment
         * spans use the same numbers as Int.
         */
        const val DEFAULT_STORE_LIMIT = 1000L
        const val DEFAULT_REQUEST_LIMIT = 200L
        const val DEFAULT_STORE_ATTRIBUTES_LIMIT = 5
        /**
         * The experiments and sessions limits are Int-typed, so their defaults are Int constants.
         */
        const val DEFAULT_EXPERIMENTS_REQUEST_LIMIT = 200
        const val DEFAULT_SESSION_STORE_LIMIT = 300
        /**
         * 16700 µs is 16.7 ms and 700000 µs is 700 ms, given that the thresholds are in
         * microseconds.
         */
        const val DEFAULT_SMALL_DROP_THRESHOLD_MICRO = 16700f
        const val DEFAULT_LARGE_DROP_THRESHOLD_MICRO = 700000f

        /**
         * Preference keys, one for each property. Each key must stay unique and unchanged, because
         * changing one leaves values saved under the old key unread.
         */
        const val KEY_APM_FEATURE_AVAILABLE = "key_apm_feature_available"
        const val KEY_APM_SDK_ENABLED = "key_apm_sdk_enabled"
        const val KEY_SYNC_INTERVAL = "key_apm_sync_interval"
        const val KEY_LAST_SYNC_TIME = "key_apm_last_sync_time"
        const val KEY_CRASH_DETECTION_ENABLED = "key_apm_crash_detection_enabled"
        const val KEY_DEBUG_MODE_ENABLED = "key_apm_debug_mode_enabled"
        const val KEY_LOG_LEVEL = "key_apm_log_level"
        const val KEY_EXECUTION_TRACES_FEATURE_ENABLED = "key_execution_traces_feature_enabled"
        const val KEY_EXECUTION_TRACES_STORE_LIMIT = "key_execution_traces_store_limit"
        const val KEY_EXECUTION_TRACES_REQUEST_LIMIT = "key_execution_traces_request_limit"
        const val KEY_EXECUTION_TRACES_STORE_ATTRIBUTES_LIMIT = "key_execution_traces_store_attributes_limit"
        const val KEY_COLD_LAUNCH_FEATURE_ENABLED = "key_cold_app_launch_feature_enabled"
        const val KEY_COLD_LAUNCH_SDK_ENABLED = "key_cold_app_launch_sdk_enabled"
        const val KEY_END_COLD_LAUNCH_FEATURE_ENABLED = "key_end_cold_app_launch_feature_enabled"
        const val KEY_COLD_LAUNCH_STORE_LIMIT = "key_cold_app_launch_store_limit"
        const val KEY_COLD_LAUNCH_REQUEST_LIMIT = "key_cold_app_launch_request_limit"
        const val KEY_HOT_LAUNCH_FEATURE_ENABLED = "key_hot_app_launch_feature_enabled"
        const val KEY_HOT_LAUNCH_SDK_ENABLED = "key_hot_app_launch_sdk_enabled"
        const val KEY_END_HOT_LAUNCH_FEATURE_ENABLED = "key_end_hot_app_launch_feature_enabled"
        const val KEY_HOT_LAUNCH_STORE_LIMIT = "key_hot_app_launch_store_limit"
        const val KEY_HOT_LAUNCH_REQUEST_LIMIT = "key_hot_app_launch_request_limit"
        const val KEY_WARM_LAUNCH_FEATURE_ENABLED = "key_warm_app_launch_feature_enabled"
        const val KEY_WARM_LAUNCH_SDK_ENABLED = "key_warm_app_launch_sdk_enabled"
        const val KEY_END_WARM_LAUNCH_FEATURE_ENABLED = "key_end_warm_app_launch_feature_enabled"
        const val KEY_WARM_LAUNCH_STORE_LIMIT = "key_warm_app_launch_store_limit"
        const val KEY_WARM_LAUNCH_REQUEST_LIMIT = "key_warm_app_launch_request_limit"
        const val KEY_NETWORK_FEATURE_ENABLED = "key_network_logs_feature_enabled"
        const val KEY_NETWORK_LOGS_REQUEST_LIMIT = "key_network_logs_request_limit"
        const val KEY_NETWORK_LOGS_STORE_LIMIT = "key_network_logs_store_limit"
        const val KEY_NETWORK_LOGS_STORE_ATTRIBUTES_LIMIT = "key_network_logs_store_attributes_limit"
        const val KEY_NETWORK_GRAPHQL_FEATURE_ENABLED = "key_network_graphql_feature_enabled"
        const val KEY_NETWORK_GRPC_FEATURE_ENABLED = "key_network_grpc_feature_enabled"
        const val KEY_W3C_EXTERNAL_TRACE_ID_FEATURE_ENABLED = "key_w3c_external_trace_id_feature_enabled"
        const val KEY_W3C_GENERATED_HEADER_FEATURE_AVAILABLE = "key_w3c_generated_header_feature_available"
        const val KEY_W3C_CAPTURED_HEADER_FEATURE_AVAILABLE = "key_w3c_captured_header_feature_available"
        const val KEY_UI_TRACE_FEATURE_ENABLED = "key_ui_traces_feature_enabled"
        const val KEY_UI_TRACE_SDK_ENABLED = "key_ui_traces_sdk_enabled"
        const val KEY_UI_TRACE_REQUEST_LIMIT = "key_ui_traces_request_limit"
        const val KEY_UI_TRACE_STORE_LIMIT = "key_ui_traces_store_limit"
        const val KEY_UI_TRACE_SMALL_DROP_THRESHOLD = "key_ui_traces_small_drop_threshold"
        const val KEY_UI_TRACE_LARGE_DROP_THRESHOLD = "key_ui_traces_large_drop_threshold"
        const val KEY_UI_HANGS_FEATURE_ENABLED = "key_ui_hangs_feature_enabled"
        const val KEY_UI_HANGS_SDK_ENABLED = "key_ui_hangs_sdk_enabled"
        const val KEY_UI_LOADING_FEATURE_ENABLED = "key_ui_loading_feature_enabled"
        const val KEY_UI_LOADING_SDK_ENABLED = "key_ui_loading_sdk_enabled"
        const val KEY_END_SCREEN_LOADING_FEATURE_ENABLED = "key_end_screen_loading_feature_enabled"
        const val KEY_EXPERIMENTS_FEATURE_ENABLED = "key_experiments_feature_enabled"
        const val KEY_EXPERIMENTS_REQUEST_LIMIT = "key_experiments_request_limit"
        const val KEY_LAST_SESSIONS_REQUEST_STARTED_AT = "key_last_apm_sessions_request_started_at"
        const val KEY_SESSIONS_LIMITED_UNTIL = "key_apm_sessions_limited_until"
        const val KEY_SEND_LEGACY_SESSIONS = "key_send_legacy_apm_sessions"
        const val KEY_DEPEND_ON_V3_SESSION = "key_depend_on_v3_session"
        const val KEY_SESSION_STORE_LIMIT_ENABLED = "key_session_store_limit_enabled"
        const val KEY_SESSION_STORE_LIMIT = "key_session_store_limit"
        const val KEY_STORE_LIMIT_DROPPED_SESSIONS_COUNT = "key_store_limit_dropped_sessions_count"
        const val KEY_FRAGMENT_SPANS_FEATURE_ENABLED = "key_fragment_spans_feature_enabled"
        const val KEY_FRAGMENT_SPANS_SDK_ENABLED = "key_fragment_spans_sdk_enabled"
        const val KEY_FRAGMENT_SPANS_STORE_LIMIT = "key_fragment_spans_store_limit"
        const val KEY_FRAGMENT_SPANS_REQUEST_LIMIT = "key_fragment_spans_request_limit"
    }
}
