/*
 * Maps an APM feature name to its live availability check, answering either synchronously or
 * through a callback. Unrecognised names yield false, and apiName is used only for screen loading.
 */
package com.instabug.apm.configuration.cp

import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.networking.ApmNetworkInterceptorHelper
import com.instabug.apm.screenloading.di.ScreenLoadingServiceLocator

internal object APMCPConfigurationProvider {
    private fun checkAvailability(feature: String, apiName: String): Boolean = when (feature) {
        APMFeature.CP_NATIVE_INTERCEPTION_ENABLED -> {
            // If no network interception configuration exists, native interception is reported as
            // enabled.
            ServiceLocator.getNetworkInterceptionConfiguration()?.isCPNativeInterceptionEnabled()
                ?: true
        }

        APMFeature.SCREEN_LOADING -> {
            ScreenLoadingServiceLocator.getScreenLoadingFeatureAvailabilityChecker().isAvailable(apiName)
        }

        APMFeature.NETWORK_INTERCEPTION_ENABLED -> {
            ServiceLocator.getApmConfigurationProvider().isNetworkEnabled
        }

        APMFeature.APM_NETWORK_PLUGIN_INSTALLED -> {
            ApmNetworkInterceptorHelper.isPluginFlagEnabled()
        }

        else -> false
    }

    fun getFeatureAvailability(feature: String, apiName: String, callback: FeatureAvailabilityCallback)
    {
        // The callback runs on the IO executor thread, not on the caller's thread.
        ServiceLocator.getIOExecutor().execute {
            callback.invoke(checkAvailability(feature, apiName))
        }
    }

    fun getFeatureAvailability(feature: String, apiName: String): Boolean =
        checkAvailability(feature, apiName)
}
