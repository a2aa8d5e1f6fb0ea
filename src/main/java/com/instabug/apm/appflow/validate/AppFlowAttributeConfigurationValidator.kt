/*
 * Extends the base configuration checks with the App Flow attributes flag, logging the API name as
 * backend-disabled when that flag is off.
 */
package com.instabug.apm.appflow.validate

import com.instabug.apm.appflow.configuration.AppFlowConfigurationProvider
import com.instabug.apm.appflow.log.logFeatureBEDisabled
import com.instabug.apm.configuration.APMConfigurationProvider
import com.instabug.apm.logger.internal.Logger

internal class AppFlowAttributeConfigurationValidator(
    apiName: String,
    apmConfigurations: APMConfigurationProvider,
    appFLowConfigurations: AppFlowConfigurationProvider,
    logger: Logger
) : ConfigurationsValidator(apiName, apmConfigurations, appFLowConfigurations, logger) {

    private fun validateAttributeConfigurationsAndLogIfNot(): Boolean {
        val attributesEnabled = appFLowConfigurations.attributesEnabled
        if (!attributesEnabled) {
            logger.logFeatureBEDisabled(apiName)
        }
        return attributesEnabled
    }

    /**
     * Short-circuits, so the attributes flag is read and its log written only after the parent's
     * SDK and feature checks pass.
     */
    override fun isValid(item: Unit) =
        super.isValid(item) && validateAttributeConfigurationsAndLogIfNot()
}
