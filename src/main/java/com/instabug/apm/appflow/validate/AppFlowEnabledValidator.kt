/*
 * Extends the base configuration gate with a check that flows themselves are enabled, logging the
 * disabled message under the same API name.
 */
package com.instabug.apm.appflow.validate

import com.instabug.apm.appflow.configuration.AppFlowConfigurations
import com.instabug.apm.appflow.log.logApiDisabled
import com.instabug.apm.configuration.ApmConfigurationProvider
import com.instabug.apm.logger.internal.InternalLogger

internal class AppFlowEnabledValidator(
    apiName: String,
    apmConfigurations: ApmConfigurationProvider,
    appFlowConfigurations: AppFlowConfigurations,
    logger: InternalLogger,
) : AppFlowBaseValidator(
    apiName,
    apmConfigurations,
    appFlowConfigurations,
    logger,
) {
    private fun isFlowEnabled(): Boolean {
        val isEnabled = appFlowConfigurations.isFlowEnabled()
        if (!isEnabled) logger.logApiDisabled(apiName)
        return isEnabled
    }

    /**
     * The && short-circuits, so a base failure skips the flow check and at most one message is
     * logged per call.
     */
    override fun validate(item: Unit): Boolean {
        return super.validate(item) && isFlowEnabled()
    }
}
