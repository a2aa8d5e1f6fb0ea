/*
 * Each call forwards its arguments unchanged to a manager or provider fetched from a service
 * locator, with no logic of its own. Where a locator returns null, the safe call skips that step
 * silently.
 */
package com.instabug.apm

import com.instabug.apm.configuration.cp.APMCPConfigurationProvider
import com.instabug.apm.configuration.cp.FeatureAvailabilityCallback
import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.sanitization.AsyncSanitizer
import com.instabug.apm.screenloading.di.ScreenLoadingServiceLocator
import com.instabug.apm.uitrace.di.UiTracesServiceLocator
import com.instabug.library.logging.listeners.networklogs.NetworkLogSnapshot

/**
 * What the cross-platform entry points in [InternalAPM] forward to: each call goes to the manager
 * or provider of its feature.
 */
internal class ApmImplementation {

    /**
     * The previous screen's loading model is cached before the new screen's trace starts.
     */
    fun startUiTrace(screenName: String, microTimeStamp: Long, traceId: Long) {
        // Either locator may return null, and each step is then skipped on its own. A missing
        // screen loading manager does not stop the UI trace from moving to the new screen.
        ScreenLoadingServiceLocator.getManager()?.cacheCurrentScreenLoadingCP()
        UiTracesServiceLocator.getManager()?.onScreenChanged(screenName, microTimeStamp, traceId)
    }

    /**
     * Nothing is converted here, so callers must already pass microsecond values, as the parameter
     * names state.
     */
    fun reportScreenLoading(startTimeStampMicro: Long, durationMicro: Long, uiTraceId: Long) {
        ScreenLoadingServiceLocator.getManager()
            ?.reportScreenLoadingCP(startTimeStampMicro, durationMicro, uiTraceId)
    }

    fun endScreenLoading(timeStampMicro: Long, uiTraceId: Long) {
        ScreenLoadingServiceLocator.getManager()?.endScreenLoadingCP(timeStampMicro, uiTraceId)
    }

    /**
     * This form delivers the answer through the callback. The overload below returns the answer
     * directly from the same provider for the same feature and apiName.
     */
    fun isFeatureEnabled(feature: String, apiName: String, callback: FeatureAvailabilityCallback) {
        APMCPConfigurationProvider.getFeatureAvailability(feature, apiName, callback)
    }

    fun isFeatureEnabled(feature: String, apiName: String): Boolean =
        APMCPConfigurationProvider.getFeatureAvailability(feature, apiName)

    /**
     * The value replaces any sanitizer set before. Passing null stores null in the repository's
     * asyncSanitizer field.
     */
    fun registerNetworkLogSanitizer(sanitizer: AsyncSanitizer<NetworkLogSnapshot>?) {
        ServiceLocator.getNetworkRepository().asyncSanitizer = sanitizer
    }
}
