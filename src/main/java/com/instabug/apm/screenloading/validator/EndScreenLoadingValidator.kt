/*
 * Decides whether an end-screen-loading call may proceed by checking configuration flags in a
 * fixed order. At the first flag that is off it logs an error through the internal logger and
 * returns false. True means every check passed. The checks go from the broadest switch (APM
 * available, then enabled) down to the narrowest (end-screen-loading availability), so the logged
 * message names the first missing prerequisite. The Unit item carries no data; only the
 * configuration provider decides the result.
 */
package com.instabug.apm.screenloading.validator

import com.instabug.apm.configuration.ApmConfigurationProvider
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.sanitization.Validator

internal class EndScreenLoadingValidator(
    private val apmConfigurationProvider: ApmConfigurationProvider,
    private val logger: InternalLogger
) : Validator<Unit> {

    /**
     * Each check returns early, so with APM disabled only the APM message is logged, even if
     * screen loading is also off.
     */
    override fun validate(item: Unit): Boolean {
        if (!apmConfigurationProvider.isApmFeatureAvailable()) {
            return logError("endScreenLoading wasn’t called as the feature seems to be disabled for your Instabug company account. Please contact support for more information.")
        }
        if (!apmConfigurationProvider.isApmEnabled()) {
            return logError("endScreenLoading wasn't called. Please make sure to " +
                    "enable APM first by following the instructions at this link: " +
                    "https://docs.instabug.com/reference#enable-or-disable-apm")
        }
        if (!apmConfigurationProvider.isScreenLoadingFeatureAvailable()) {
            return logError("endScreenLoading wasn’t called as the feature seems " +
                    "to be disabled for your Instabug company account. Please contact support for more information.")
        }
        if (!apmConfigurationProvider.isScreenLoadingEnabled()) {
            return logError("endScreenLoading wasn't called as Screen Loading seems to be disabled. " +
                    "Please make sure to enable Screen Loading first by following the instructions at this link: " +
                    "https://docs.instabug.com/reference/enable-or-disable-screen-loading")
        }
        // Auto UI traces are also required here; turning them off fails validation even when
        // screen loading itself is enabled.
        if (!apmConfigurationProvider.isAutoUiTracesEnabled()) {
            return logError("endScreenLoading wasn't called as Auto UI Traces seems to be disabled. " +
                    "Please make sure to enable Auto UI Traces first by following the instructions at this link: " +
                    "https://docs.instabug.com/reference#enable-or-disable-auto-ui-traces")
        }
        if (!apmConfigurationProvider.isEndScreenLoadingFeatureAvailable()) {
            return logError("endScreenLoading wasn’t called as the feature seems to " +
                    "be disabled for your Instabug company account. Please contact support for more information.")
        }
        return true
    }

    /**
     * Logs at error level and returns false, which lets each failed check produce its result in a
     * single return expression.
     */
    private fun logError(message: String): Boolean {
        logger.e(message)
        return false
    }

}
