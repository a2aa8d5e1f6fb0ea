/*
 * Flushes the handler's flows when invoked, with no configuration check.
 */
package com.instabug.apm.appflow.usecases

import com.instabug.apm.appflow.handler.AppFlowHandler2

class FlushFlowsUseCase(
    private val handler: AppFlowHandler2
) : AppFlowUseCase<Unit, Unit> {

    override fun invoke(param: Unit) = handler.flush()
}
