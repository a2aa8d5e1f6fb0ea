/*
 * Decides whether a screen-loading API may run by checking five configuration flags in a fixed
 * order: APM feature, APM SDK, UI trace SDK, UI loading metrics feature, and UI loading metrics
 * SDK. The first flag that is off logs an SDK error naming the API, and the method returns false.
 * Only when all five are on does it return true.
 */
package com.instabug.apm.screenloading

import com.instabug.apm.configuration.APMConfigurationProvider
import com.instabug.apm.configuration.FeatureAvailabilityChecker
import com.instabug.apm.logger.internal.Logger

internal class ScreenLoadingFeatureAvailabilityChecker(
    private val configurationProvider: APMConfigurationProvider,
    private val logger: Logger
) : FeatureAvailabilityChecker {

    override fun isAvailable(apiName: String): Boolean {
        return when {
            // The when stops at the first failing branch. If APM and screen loading are both off,
            // only the APM message is logged.
            !configurationProvider.isAPMFeatureAvailable() -> returnDisabledAndLogError(
                "$apiName wasn’t called as the feature seems to be disabled for your company on Instabug. Please contact Instabug’s support team from your dashboard for " +
                        "more information."
            )

            !configurationProvider.isAPMSdkEnabled() -> returnDisabledAndLogError(
                "$apiName wasn't called. Please make sure to enable APM first by following the instructions at this link: https://docs.instabug.com/reference#enable-or-disable-apm"
            )

            !configurationProvider.isUiTraceSdkEnabled() -> returnDisabledAndLogError(
                "$apiName wasn't called. Please make sure to enable Auto UI Traces first by following the instructions at this link: https://docs.instabug.com/reference/enable-" +
                        "or-disable-auto-ui-trace"
            )

            !configurationProvider.isUiLoadingMetricsFeatureEnabled() -> returnDisabledAndLogError(
                "$apiName wasn’t called as the feature seems to be disabled for your company on Instabug. Please contact Instabug’s support team from your dashboard for " +
                        "more information."
            )

            !configurationProvider.isUiLoadingMetricsSdkEnabled() -> returnDisabledAndLogError(
                "$apiName wasn't called. Please make sure to enable Screen Loading first by following the instructions at this link: https://docs.instabug.com/reference/enable-or-disable-screen-loading"
            )

            else -> true
        }
    }

    /**
     * Lets each when branch log and yield false in one expression.
     */
    private fun returnDisabledAndLogError(message: String): Boolean {
        logger.logSDKError(message)
        return false
    }
}
