/*
 * Asks the handler to drop dangling flows; the Unit parameter carries nothing, and no
 * configuration check gates the call.
 */
package com.instabug.apm.appflow.usecases

import com.instabug.apm.appflow.handler.AppFlowHandler

internal class AppFLowAppLaunchUseCase(private val handler: AppFlowHandler) : UseCase<Unit, Unit> {
    override fun invoke(param: Unit) {
        handler.dropDanglingFlows()
    }
}
