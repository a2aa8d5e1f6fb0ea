/*
 * Reacts to a foreground event paired with an optional background event, but only when app flows
 * are enabled. It may end the background flow and then refreshes the handler. With no background
 * event, only the refresh runs.
 */
package com.instabug.apm.appflow.usecases

import com.instabug.apm.appflow.configuration.AppFlowConfigurations
import com.instabug.apm.appflow.handler.AppFlowHandler2
import com.instabug.library.core.eventbus.AppStateEvent

class HandleAppStateChangeUseCase(
    private val handler: AppFlowHandler2,
    private val configurationProvider: AppFlowConfigurations
) : AppFlowUseCase<Pair<AppStateEvent.ForegroundAppStateEvent, AppStateEvent.BackgroundAppStateEvent?>, Unit> {

    override fun invoke(param: Pair<AppStateEvent.ForegroundAppStateEvent, AppStateEvent.BackgroundAppStateEvent?>) {
        param.takeIf { configurationProvider.enabled }?.let {
            handleAppStateChange(it)
            // Runs even when there is no background event or when the handler's duration check
            // answers true or null.
            refreshHandler()
        }
    }

    private fun handleAppStateChange(
        pair: Pair<AppStateEvent.ForegroundAppStateEvent, AppStateEvent.BackgroundAppStateEvent?>
    ) {
        // endBackgroundFlow(0) is called only when the handler answers false, and a true or null
        // answer leaves the flow as it is.
        extractBackgroundEvent(pair)?.let { (fg, bg) ->
            tryEndBackgroundFlow(fg, bg)
        }
    }

    private fun refreshHandler() = handler.refresh(false)

    /**
     * Gives null when the background event is missing, so handleAppStateChange skips the ending
     * step.
     */
    private fun extractBackgroundEvent(
        pair: Pair<AppStateEvent.ForegroundAppStateEvent, AppStateEvent.BackgroundAppStateEvent?>
    ) = pair.second?.let { Pair(pair.first, it) }

    // End reason 1 is abandonment; 0 is used once the background duration was not exceeded
    private fun tryEndBackgroundFlow(
        foregroundEvent: AppStateEvent.ForegroundAppStateEvent,
        backgroundEvent: AppStateEvent.BackgroundAppStateEvent
    ) =
        handler.isDurationExceeded(backgroundEvent.timeStampMillis, foregroundEvent.timeStampMillis, 1)
            ?.takeIf { !it }
            ?.let { handler.endBackgroundFlow(0) }
}
