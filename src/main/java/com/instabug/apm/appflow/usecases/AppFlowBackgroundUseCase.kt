/*
 * Only when the app-flow configuration is enabled, this sets the handler's active flows to end
 * reason 1 with a true flag. Otherwise it does nothing.
 */
package com.instabug.apm.appflow.usecases

import com.instabug.apm.appflow.configuration.AppFlowConfigurationProvider
import com.instabug.apm.appflow.handler.AppFlowHandler

internal class AppFlowBackgroundUseCase(
    private val handler: AppFlowHandler,
    private val configurationProvider: AppFlowConfigurationProvider
) : UseCase<Unit, Unit> {

    override fun invoke(param: Unit) {
        // takeIf on the use case itself yields null when the configuration is disabled, so the
        // safe-call chain never reaches the handler.
        takeIf { configurationProvider.enabled }
            ?.handler
            ?.setActiveFlowsEndReason(1, true)
    }
}
