/*
 * Decides whether an endScreenLoading call may go ahead by checking APM configuration flags in a
 * fixed order: APM feature availability, APM SDK enablement, the UI loading metrics feature and
 * SDK flags, auto UI trace enablement, and last the end screen loading feature flag. The first
 * failed check logs its own SDK error and makes the result false. The input carries no data, so
 * the outcome depends only on the configuration.
 */
package com.instabug.apm.screenloading.validator

import com.instabug.apm.configuration.APMConfigurationProvider
import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.sanitization.Validator

internal class EndScreenLoadingConfigurationValidator(
    private val apmConfigurationProvider: APMConfigurationProvider,
    private val logger: Logger
) : Validator<Unit> {

    /**
     * The when expression stops at the first matching branch, so a failed call logs exactly one
     * message. For example, with APM enabled but screen loading disabled in the SDK, the fourth
     * branch logs and returns false, and the later checks never run.
     */
    override fun isValid(item: Unit): Boolean = when {

        !apmConfigurationProvider.isAPMFeatureAvailable() -> setInvalidAndLog("endScreenLoading wasn\u2019t called as the feature seems to be disabled for your Instabug company account. Please contact support for more information.")

        !apmConfigurationProvider.isAPMSdkEnabled() -> setInvalidAndLog("endScreenLoading wasn't called. Please make sure to enable APM first by following the instructions at this link: https://docs.sdk-vendor.example/reference#enable-or-disable-apm")

        !apmConfigurationProvider.isUiLoadingMetricsFeatureEnabled() -> setInvalidAndLog("endScreenLoading wasn\u2019t called as the feature seems to be disabled for your Instabug company account. Please contact support for more information.")

        !apmConfigurationProvider.isUiLoadingMetricsSdkEnabled() -> setInvalidAndLog("endScreenLoading wasn't called as Screen Loading seems to be disabled. Please make sure to enable Screen Loading first by following the instructions at this link: https://docs.sdk-vendor.example/reference/enable-or-disable-screen-loading")

        !apmConfigurationProvider.isUiTraceSdkEnabled() -> setInvalidAndLog("endScreenLoading wasn't called as Auto UI Traces seems to be disabled. Please make sure to enable Auto UI Traces first by following the instructions at this link: https://docs.sdk-vendor.example/reference#enable-or-disable-auto-ui-traces")

        !apmConfigurationProvider.isEndScreenLoadingFeatureEnabled() -> setInvalidAndLog("endScreenLoading wasn\u2019t called as the feature seems to be disabled for your Instabug company account. Please contact support for more information.")

        else -> true

    }

    /**
     * Logs and then returns false, so each failing branch produces the result directly.
     */
    private fun setInvalidAndLog(errorMessage: String): Boolean {
        logger.logSDKError(errorMessage)
        return false
    }
}
