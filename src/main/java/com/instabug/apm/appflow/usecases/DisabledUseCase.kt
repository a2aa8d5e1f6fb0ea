/*
 * Calls the handler's clear without any configuration check; the Unit parameter is unused.
 */
package com.instabug.apm.appflow.usecases

import com.instabug.apm.appflow.handler.AppFlowHandler

internal class DisabledUseCase(private val handler: AppFlowHandler) : UseCase<Unit, Unit> {
    override fun invoke(param: Unit) = handler.clear()
}
