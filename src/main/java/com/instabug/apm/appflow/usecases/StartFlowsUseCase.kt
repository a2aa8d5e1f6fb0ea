/*
 * When app flows are enabled, asks the handler to end the background flow with reason 1 and a true
 * flag, and otherwise does nothing.
 */
package com.instabug.apm.appflow.usecases

import com.instabug.apm.appflow.configuration.AppFlowConfigurations
import com.instabug.apm.appflow.handler.AppFlowHandler2

class StartFlowsUseCase(
    private val handler: AppFlowHandler2,
    private val configurationProvider: AppFlowConfigurations,
) : AppFlowUseCase<Unit, Unit> {

    override fun invoke(param: Unit) {
        // 1 is the abandonment end reason
        configurationProvider
            .takeIf { it.enabled }
            ?.run { handler.endBackgroundFlow(1, true) }
    }

}
