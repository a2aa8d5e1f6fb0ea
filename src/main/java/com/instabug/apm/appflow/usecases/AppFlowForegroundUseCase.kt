/*
 * Handles a foreground event paired with an optional earlier background event, but only while the
 * configuration is enabled. If a background event is present, active flows are ended with reason 1
 * over the span from the background timestamp to the foreground timestamp. If the handler answers
 * false, their end reason is set to 0 instead. After that, whether or not there was a background
 * event, the active flows' background flag is cleared.
 */
package com.instabug.apm.appflow.usecases

import com.instabug.apm.appflow.configuration.AppFlowConfigurationProvider
import com.instabug.apm.appflow.handler.AppFlowHandler
import com.instabug.library.core.eventbus.AppStateEvent.BackgroundAppStateEvent
import com.instabug.library.core.eventbus.AppStateEvent.ForegroundAppStateEvent

internal class AppFlowForegroundUseCase(
    private val handler: AppFlowHandler,
    private val configurationProvider: AppFlowConfigurationProvider
) : UseCase<Pair<ForegroundAppStateEvent, BackgroundAppStateEvent?>, Unit> {

    override fun invoke(param: Pair<ForegroundAppStateEvent, BackgroundAppStateEvent?>) {
        param.takeIf { configurationProvider.enabled }
            ?.run {
                sanitizeParamsAndUpdateActiveFlowsEndState()
                updateActiveFlowsBackgroundState()
            }
    }

    private fun Pair<ForegroundAppStateEvent, BackgroundAppStateEvent?>.sanitizeParamsAndUpdateActiveFlowsEndState() =
        takeIfBackgroundEventIsNotNull()?.updateActiveFlowsEndState()

    private fun updateActiveFlowsBackgroundState() =
        handler.setActiveFlowsBackgroundFlag(false)

    /**
     * A null answer from the handler skips the reason update; only an explicit false sets reason
     * 0.
     */
    private fun Pair<ForegroundAppStateEvent, BackgroundAppStateEvent>.updateActiveFlowsEndState() =
        handler.endActiveFlowsWithReason(second.timeStampMillis, first.timeStampMillis, 1)
            ?.takeIf { !it }
            ?.let { handler.setActiveFlowsEndReason(0) }

    /**
     * Narrows the pair to a non-null second element, or returns null so the end-state step is
     * skipped.
     */
    private fun Pair<ForegroundAppStateEvent, BackgroundAppStateEvent?>.takeIfBackgroundEventIsNotNull() =
        second?.let { first to it }
}
