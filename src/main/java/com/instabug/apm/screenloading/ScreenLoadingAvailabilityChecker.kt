/*
 * Decides whether a public screen loading API may run by checking APM and screen loading
 * configuration flags in a fixed order. The first flag that is off makes isApiEnabled log an error
 * naming the API and the reason, then return false. Only when every flag is on does it return
 * true, and it logs nothing in that case.
 */
package com.instabug.apm.screenloading

import com.instabug.apm.configuration.ApiAvailabilityChecker
import com.instabug.apm.configuration.ApmConfigurationProvider
import com.instabug.apm.logger.internal.InternalLogger

internal class ScreenLoadingAvailabilityChecker(
    private val configurationProvider: ApmConfigurationProvider,
    private val logger: InternalLogger
) : ApiAvailabilityChecker {
    /**
     * Later flags are read only if earlier ones pass. For example, with APM enabled but auto UI
     * traces off, only the auto UI trace message is logged, and the two screen loading flags are
     * never queried. Both feature-availability branches log the same text.
     */
    override fun isApiEnabled(apiName: String): Boolean = when {
        !configurationProvider.isApmFeatureAvailable() -> {
            reportDisabledApi(
                apiName
                        + " wasn\u2019t called as the feature seems to be disabled for your company on Examplify. Please contact Examplify\u2019s support team from your dashboard for more information."
            )
        }

        !configurationProvider.isApmEnabled() -> {
            reportDisabledApi(
                apiName + " wasn't called." +
                        " Please make sure to enable APM first by following the instructions at this link: https://docs.examplify.example/reference#enable-or-disable-apm"
            )
        }

        !configurationProvider.isAutoUiTraceEnabled() -> {
            reportDisabledApi(
                apiName + " wasn't called." +
                        " Please make sure to enable Auto UI Traces first by following the instructions at this link: https://docs.examplify.example/reference/enable-or-disable-auto-ui-trace"
            )
        }

        !configurationProvider.isScreenLoadingFeatureAvailable() -> {
            reportDisabledApi(
                apiName
                        + " wasn\u2019t called as the feature seems to be disabled for your company on Examplify. Please contact Examplify\u2019s support team from your dashboard for more information."
            )
        }

        !configurationProvider.isScreenLoadingEnabled() -> {
            reportDisabledApi(
                apiName + " wasn't called." +
                        " Please make sure to enable Screen Loading first by following the instructions at this link: https://docs.examplify.example/reference/enable-or-disable-screen-loading"
            )
        }

        else -> true
    }

    /**
     * Returns false so that each when branch can log and yield the result in one expression.
     */
    private fun reportDisabledApi(errMsg: String): Boolean {
        logger.logError(errMsg)
        return false
    }
}
