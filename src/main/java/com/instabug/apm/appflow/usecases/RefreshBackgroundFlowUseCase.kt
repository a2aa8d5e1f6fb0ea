/*
 * Reads the current app state, and if it is a background event, ends the active flows with reason
 * 1 over the span from that event's timestamp to the given timestamp. The result is the handler's
 * answer, or false for any other state.
 */
package com.instabug.apm.appflow.usecases

import com.instabug.apm.appflow.handler.AppFlowHandler
import com.instabug.apm.di.Provider
import com.instabug.library.core.eventbus.AppStateEvent
import com.instabug.library.core.eventbus.AppStateEvent.BackgroundAppStateEvent

/**
 * Ends the active flows when the current app state is background.
 */
internal class RefreshBackgroundFlowUseCase(
    private val appStateProvider: Provider<AppStateEvent?>,
    private val handler: AppFlowHandler,
) : UseCase<Long, Boolean?> {

    override fun invoke(param: Long): Boolean? =
        appStateProvider()
            .let {
                if (it is BackgroundAppStateEvent) {
                    handler.endActiveFlowsWithReason(
                        fromTimeMillis = it.timeStampMillis,
                        toTimeMillis = param,
                        endReason = 1
                    )
                } else {
                    // A null state also lands here, since null is never a BackgroundAppStateEvent.
                    false
                }
            }
}
