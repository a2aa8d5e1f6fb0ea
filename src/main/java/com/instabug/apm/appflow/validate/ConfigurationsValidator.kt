package com.instabug.apm.appflow.validate

import com.instabug.apm.appflow.configuration.AppFlowConfigurationProvider
import com.instabug.apm.appflow.log.logAPMSdkDisabled
import com.instabug.apm.appflow.log.logFeatureBEDisabled
import com.instabug.apm.configuration.APMConfigurationProvider
import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.sanitization.Validator

/**
 * Validates that App Flow APIs can be used, given that:
 * - APM SDK is enabled;
 * - APM feature is available and App Flow BE feature flag is enabled.
 *
 * Logs the failing condition otherwise.
 * */
internal open class ConfigurationsValidator(
    protected val apiName: String,
    private val apmConfigurations: APMConfigurationProvider,
    protected val appFLowConfigurations: AppFlowConfigurationProvider,
    protected val logger: Logger
) : Validator<Unit> {

    /**
     * A disabled SDK is reported before feature availability, so only one reason is ever logged.
     */
    override fun isValid(item: Unit): Boolean =
        if (!apmConfigurations.isAPMSdkEnabled()) {
            logger.logAPMSdkDisabled(apiName)
            false
        } else if (apmConfigurations.isAPMFeatureAvailable() && appFLowConfigurations.featureEnabled) {
            true
        } else {
            logger.logFeatureBEDisabled(apiName)
            false
        }
}
