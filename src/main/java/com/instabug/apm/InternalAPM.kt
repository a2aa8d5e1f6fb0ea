/*
 * Static entry points forward UI trace, screen loading, feature availability and sanitizer
 * registration calls to one ApmImplementation, which ServiceLocator supplies on first use.
 * Sanitizer registration is first checked against NativeAppPolicy.
 */
package com.instabug.apm

import com.instabug.apm.configuration.cp.FeatureAvailabilityCallback
import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.logger.APMLogger
import com.instabug.apm.sanitization.AsyncSanitizer
import com.instabug.apm.util.NativeAppPolicy
import com.instabug.library.logging.listeners.networklogs.NetworkLogSnapshot
import kotlin.jvm.JvmStatic

object InternalAPM {
    /**
     * Kotlin's default lazy is synchronized, so concurrent first calls still resolve the
     * implementation only once.
     */
    private val apmImplementation: ApmImplementation by lazy {
        ServiceLocator.getApmImplementation()
    }

    /**
     * JvmStatic lets Java callers invoke these as static methods on InternalAPM, without going
     * through its instance.
     */
    @JvmStatic
    fun _startUiTraceCP(screenName: String, microTimeStamp: Long, traceId: Long) {
        apmImplementation.startUiTrace(screenName, microTimeStamp, traceId)
    }

    @JvmStatic
    fun _reportScreenLoadingCP(startTimeStampMicro: Long, durationMicro: Long, uiTraceId: Long) {
        apmImplementation.reportScreenLoading(startTimeStampMicro, durationMicro, uiTraceId)
    }

    @JvmStatic
    fun _endScreenLoadingCP(timeStampMicro: Long, uiTraceId: Long) {
        apmImplementation.endScreenLoading(timeStampMicro, uiTraceId)
    }

    @JvmStatic
    fun _isFeatureEnabledCP(
        feature: String,
        apiName: String,
        callback: FeatureAvailabilityCallback
    ) {
        apmImplementation.isFeatureEnabled(feature, apiName, callback)
    }

    /**
     * The result comes back directly, while the overload above delivers it through the callback.
     */
    @JvmStatic
    fun _isFeatureEnabledCP(
        feature: String,
        apiName: String
    ): Boolean {
        return apmImplementation.isFeatureEnabled(feature, apiName)
    }

    @JvmStatic
    fun _registerNetworkLogSanitizer(sanitizer: AsyncSanitizer<NetworkLogSnapshot>?) {
        // When registration is not allowed, the sanitizer is not kept anywhere. A null sanitizer
        // is passed on unchanged when registration is allowed.
        if (NativeAppPolicy.isRegistrationAllowed()) {
            apmImplementation.registerNetworkLogSanitizer(sanitizer)
        } else {
            APMLogger.logSDKWarning("sanitizer was not registered as it's not allowed to be registered from native app")
        }
    }
}
