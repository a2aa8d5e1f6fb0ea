/*
 * Passes the current background event's timestamp and the given millisecond time to the handler's
 * duration check, with end reason 1.
 */
package com.instabug.apm.appflow.usecases

import com.instabug.apm.appflow.handler.AppFlowHandler2
import com.instabug.apm.di.DependencyProvider
import com.instabug.library.core.eventbus.AppStateEvent

internal class BackgroundDurationUseCase(
    private val appStateProvider: DependencyProvider<AppStateEvent?>,
    private val handler: AppFlowHandler2
) : AppFlowUseCase<Long, Boolean?> {

    // End reason 1 is abandonment
    override fun invoke(param: Long): Boolean? =
        appStateProvider().let {
            // Any other state, null included, gives false and makes no handler call.
            when (it) {
                is AppStateEvent.BackgroundAppStateEvent ->
                    handler.isDurationExceeded(it.timeStampMillis, param, 1)

                else -> false
            }
        }
}
