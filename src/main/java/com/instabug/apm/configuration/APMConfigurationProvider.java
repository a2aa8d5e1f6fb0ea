/*
 * Declares the APM settings contract as getter and setter pairs for feature flags, SDK switches,
 * store and per-request limits, thresholds, sync timing and session rate limiting. The settings
 * are grouped by area: execution traces, app launches, network logs, UI traces and hangs,
 * experiments, sessions, fragment spans and W3C trace ids. Several areas also declare read-only
 * checks and reset methods beside their setters. App launch settings are written per launch kind
 * but read through methods keyed by a type string, which AppLaunchesHandlerImpl takes from the
 * cached launch model.
 */
package com.instabug.apm.configuration;

public interface APMConfigurationProvider {
    /**
     * Availability is stored apart from the SDK switch set by setAPMSdkEnabled, so each can be
     * changed on its own.
     */
    void setAPMFeatureAvailability(boolean isOTAEnabled);

    boolean isAPMFeatureAvailable();

    boolean isAPMSdkEnabled();

    void setAPMSdkEnabled(boolean isSdkEnabled);

    /**
     * No setter is declared for this check, so callers can only read it; how it combines other
     * flags is left to the implementation.
     */
    boolean isAPMEnabled();

    /**
     * Sync interval and last sync time are plain longs with no unit fixed by the interface, so
     * writers and readers must use the same one.
     */
    long getSyncInterval();

    void setSyncInterval(long syncInterval);

    boolean isExecutionTraceFeatureEnabled();

    void setExecutionTraceFeatureEnabled(boolean isExecutionTraceFeatureEnabled);

    /**
     * Each traced area pairs a store limit with a per-request limit; for app launches,
     * AppLaunchesHandlerImpl applies the per-request one per session and then the store one.
     */
    long getExecutionTraceStoreLimit();

    void setExecutionTraceStoreLimit(long executionTraceStoreLimit);

    long getExecutionTraceLimitPerRequest();

    void setExecutionTraceLimitPerRequest(long executionTraceLimitPerRequest);

    int getExecutionTraceStoreAttributesLimit();

    void setExecutionTraceStoreAttributesLimit(int executionTracesStoreAttributesLimit);

    boolean isColdAppLaunchesFeatureEnabled();

    boolean isHotAppLaunchesFeatureEnabled();

    void setHotAppLaunchesFeatureEnabled(boolean isHotAppLaunchesFeatureEnabled);

    void setColdAppLaunchesFeatureEnabled(boolean isColdAppLaunchesFeatureEnabled);

    /**
     * Per-kind launch limits have setters only; they are read back through getAppLaunchStoreLimit
     * and getAppLaunchRequestLimit with a type string.
     */
    void setColdAppLaunchesStoreLimit(long coldAppLaunchesStoreLimit);

    void setHotAppLaunchesStoreLimit(long hotAppLaunchesStoreLimit);

    void setColdAppLaunchesLimitPerRequest(long coldAppLaunchesLimitPerRequest);

    void setHotAppLaunchesLimitPerRequest(long hotAppLaunchesLimitPerRequest);

    long getLastSyncTime();

    void setLastSyncTime(long lastSyncTime);

    /**
     * No per-kind SDK getter is declared; the value is read through isAppLaunchSdkEnabled(type).
     */
    void setColdAppLaunchSDKEnabled(boolean isColdAppLaunchSdkEnabled);

    void setHotAppLaunchSDKEnabled(boolean isHotAppLaunchSdkEnabled);

    boolean isNetworkFeatureEnabled();

    boolean isNetworkEnabled();

    void setNetworkEnabled(boolean isNetworkEnabled);

    /**
     * The network limit getters are named differently from their setters: request limit against
     * limit per request, and cache limit against store limit.
     */
    long getNetworkLogsRequestLimit();

    void setNetworkLogsLimitPerRequest(long networkLogsLimitPerRequest);

    long getNetworkLogsCacheLimit();

    void setNetworkLogsStoreLimit(long networkLogsStoreLimit);

    boolean isNetworkGraphQlFeatureEnabled();

    void setNetworkGraphQlFeatureEnabled(boolean isNetworkGraphQlFeatureEnabled);

    boolean isNetworkGrpcInterceptionFeatureEnabled();

    void setNetworkGrpcInterceptionFeatureEnabled(boolean isNetworkGrpcInterceptionFeatureEnabled);

    float getUiTraceLargeDropThreshold();

    void setUiTraceLargeDropThreshold(float uiTraceLargeDropThreshold);

    float getUiTraceSmallDropThreshold();

    void setUiTraceSmallDropThreshold(float uiTraceSmallDropThreshold);

    long getUiTraceLimitPerRequest();

    void setUiTraceLimitPerRequest(long uiTraceLimitPerRequest);

    long getUiTraceStoreLimit();

    void setUiTraceStoreLimit(long uiTraceStoreLimit);

    boolean isUiTraceSdkEnabled();

    void setUiTraceSdkEnabled(boolean isUiTraceSdkEnabled);

    boolean isUiHangsFeatureEnabled();

    void setUiHangsFeatureEnabled(boolean isUiHangsFeatureEnabled);

    /**
     * No getter for this switch is declared beside it; isAutoUiHangsEnabled is the read declared
     * for UI hangs.
     */
    void setUiHangsSdkEnabled(boolean isUiHangsEnabled);

    boolean isUiTraceEnabled();

    boolean isAutoUiHangsEnabled();

    boolean isUiLoadingMetricsFeatureEnabled();

    void setUiLoadingMetricsFeatureEnabled(boolean isUiLoadingMetricsFeatureEnabled);

    boolean isUiTraceFeatureEnabled();

    void setUiTraceFeatureEnabled(boolean isUiTraceFeatureEnabled);

    boolean isUiLoadingMetricsSdkEnabled();

    void setUiLoadingMetricsSdkEnabled(boolean isUiLoadingMetricsSdkEnabled);

    boolean isAutoUiLoadingMetricsEnabled();

    /**
     * Two reads exist for automatic UI loading metrics, a plain one and a fully enabled one, and
     * the interface does not define how they differ.
     */
    boolean isAutoUiLoadingMetricsFullyEnabled();

    void setEndScreenLoadingFeatureEnabled(boolean isEndScreenLoadingFeatureEnabled);

    boolean isEndScreenLoadingFeatureEnabled();

    void setCrashDetectionEnabled(boolean isCrashDetectionEnabled);

    boolean isCrashDetectionEnabled();

    void setDebugModeEnabled(boolean isDebugModeEnabled);

    boolean isDebugModeEnabled();

    int getLogLevel();

    void setLogLevel(int logLevel);

    void setNetworkLogsStoreAttributesLimit(int networkLogsStoreAttributesLimit);

    int getNetworkLogsStoreAttributesLimit();

    void setEndColdAppLaunchFeatureEnabled(boolean isEndColdAppLaunchFeatureEnabled);

    void setEndHotAppLaunchFeatureEnabled(boolean isEndHotAppLaunchFeatureEnabled);

    void setWarmAppLaunchFeatureEnabled(boolean isWarmAppLaunchFeatureEnabled);

    boolean isWarmAppLaunchFeatureEnabled();

    void setWarmAppLaunchRequestLimit(long warmAppLaunchRequestLimit);

    void setWarmAppLaunchStoreLimit(long warmAppLaunchStoreLimit);

    void setEndWarmAppLaunchFeatureEnabled(boolean isEndWarmAppLaunchFeatureEnabled);

    void setWarmAppLaunchSdkEnabled(boolean isWarmAppLaunchSdkEnabled);

    /**
     * Warm launch settings also have one call that resets them as a group.
     */
    void resetWarmAppLaunchConfigurations();

    boolean isAppLaunchesEnabled();


    /**
     * The type argument is the launch kind string; AppLaunchesHandlerImpl passes
     * AppLaunchCacheModel.getType() and skips these calls when it is null.
     */
    long getAppLaunchStoreLimit(String type);

    long getAppLaunchRequestLimit(String type);

    boolean isAppLaunchFeatureEnabled(String type);

    boolean isAppLaunchSdkEnabled(String type);

    boolean isEndAppLaunchFeatureEnabled(String type);

    boolean isAppLaunchEnabled(String type);

    void setExperimentsFeatureEnabled(boolean isExperimentsFeatureEnabled);

    /**
     * Experiment, session store limit and fragment span settings each have a reset method beside
     * their setter.
     */
    void resetExperimentsFeatureEnabledFlag();

    boolean isExperimentsFeatureEnabled();

    void setExperimentsLimitPerRequest(int experimentsLimitPerRequest);

    void resetExperimentsLimitPerRequest();

    int getExperimentsLimitPerRequest();

    /**
     * Sessions rate limiting is fed by the start time of the last sessions request and an int
     * duration named minutes; isApmSessionsRateLimited reads the result.
     */
    void setLastApmSessionsRequestStartedAt(long time);

    void setApmSessionsLimitedUntil(int minutes);

    boolean isApmSessionsRateLimited();

    void setSendLegacyAPMSessions(boolean sendLegacyAPMSessions);

    boolean shouldSendLegacyAPMSessions();

    void setSessionStoreLimitEnabled(boolean isEnabled);

    boolean isSessionStoreLimitEnabled();

    void resetSessionStoreLimitEnabledFlag();

    void setSessionStoreLimit(int limit);

    int getSessionStoreLimit();

    void resetSessionStoreLimit();

    void setShouldDependOnV3Session(boolean shouldDependOnV3Session);

    boolean shouldDependOnV3Session();

    int getFragmentSpansStoreLimit();

    int getFragmentSpansLimitPerRequest();

    void setFragmentSpansFeatureEnabledFlag(boolean isEnabled);

    void setFragmentSpansStoreLimit(int limit);

    void setFragmentSpansLimitPerRequest(int limitPerRequest);

    boolean isFragmentSpansFeatureEnabled();

    void resetFragmentSpansFeatureEnabledFlag();

    void resetFragmentSpansStoreLimit();

    void resetFragmentSpansLimitPerRequest();

    /**
     * The SDK switch has no getter of its own; isFragmentSpansEnabled is the read declared next to
     * it.
     */
    void setFragmentSpansSDKEnabled(boolean fragmentSpanEnabled);

    boolean isFragmentSpansEnabled();

    boolean isW3CNetworkExternalTraceIdEnabled();

    void setW3CNetworkExternalTraceIdFeatureEnabled(boolean isW3CNetworkExternalTraceIdFeatureEnabled);

    /**
     * Generated and captured W3C trace ids each have an availability setter plus two reads, one
     * for availability and one for whether it is enabled.
     */
    void setAttachingGeneratedW3CExternalTraceIdFeatureAvailable(boolean isAvailable);

    void setAttachingCapturedW3CExternalTraceIdFeatureAvailable(boolean isAvailable);

    boolean isAttachingGeneratedW3CExternalTraceIdFeatureAvailable();

    boolean isAttachingGeneratedW3CExternalTraceIdEnabled();

    boolean isAttachingCapturedW3CExternalTraceIdFeatureAvailable();

    boolean isAttachingCapturedW3CExternalTraceIdEnabled();
}
