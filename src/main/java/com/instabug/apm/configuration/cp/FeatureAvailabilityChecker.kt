/*
 * Maps an APM feature key to a current availability answer by querying the matching service
 * locator or helper, either synchronously for internal callers or on the background executor for
 * the public async API. Both paths share one resolution function, so they give the same answer for
 * the same inputs and state.
 */
package com.instabug.apm.configuration.cp

import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.networking.ApmNetworkInterceptorHelper
import com.instabug.apm.screenloading.di.ScreenLoadingDi

/**
 * Checks the availability of APM features.
 */
object FeatureAvailabilityChecker {

    private fun resolveFeature(@APMFeature feature: String, apiName: String): Boolean {
        // Only the screen loading branch uses apiName; any string outside the four known keys
        // yields false.
        return when (feature) {
            APMFeature.NETWORK_INTERCEPTION_ENABLED -> {
                ServiceLocator.getConfigurationProvider().isNetworkInterceptionEnabled
            }
            APMFeature.CP_NATIVE_INTERCEPTION_ENABLED -> {
                // Treated as enabled when no network interception configuration is available
                ServiceLocator.getNetworkInterceptionConfiguration()?.isEnabled ?: true
            }
            APMFeature.SCREEN_LOADING -> {
                ScreenLoadingDi.createApiAvailabilityChecker().isApiAvailable(apiName)
            }
            APMFeature.APM_NETWORK_PLUGIN_INSTALLED -> {
                ApmNetworkInterceptorHelper.isPluginFlagEnabled()
            }
            else -> false
        }
    }

    /**
     * Resolves the availability of [feature] on a background executor and reports it to [callback].
     */
    fun checkFeatureAsync(
        @APMFeature feature: String,
        apiName: String,
        callback: FeatureAvailabilityCallback
    ) {
        // The callback runs on the background executor thread, not the caller's thread, so callers
        // needing the main thread have to switch themselves.
        ServiceLocator.getBackgroundExecutor().execute {
            callback.invoke(resolveFeature(feature, apiName))
        }
    }

    internal fun isFeatureEnabled(@APMFeature feature: String, apiName: String): Boolean {
        return resolveFeature(feature, apiName)
    }
}
