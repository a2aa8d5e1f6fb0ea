/*
 * Gates app-flow APIs on configuration. APM must be enabled first, then app flows must be enabled
 * at both the APM and app-flow configuration levels. Only the first failing check is logged, with
 * the API name. The class is open, so subclasses can add checks after these.
 */
package com.instabug.apm.appflow.validate

import com.instabug.apm.appflow.configuration.AppFlowConfigurations
import com.instabug.apm.appflow.log.logApiDisabled
import com.instabug.apm.appflow.log.logApiNotCalled
import com.instabug.apm.configuration.ApmConfigurationProvider
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.sanitization.Validator

open class AppFlowBaseValidator(
    protected val apiName: String,
    private val apmConfigurations: ApmConfigurationProvider,
    protected val appFlowConfigurations: AppFlowConfigurations,
    protected val logger: InternalLogger,
) : Validator<Unit> {
    override fun validate(item: Unit): Boolean = when {
        !apmConfigurations.isApmEnabled() -> {
            logger.logApiNotCalled(apiName)
            false
        }

        !apmConfigurations.isAppFlowEnabled() || !appFlowConfigurations.isEnabled() -> {
            logger.logApiDisabled(apiName)
            false
        }

        else -> true
    }
}
