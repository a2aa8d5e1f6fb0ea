/*
 * Handles app state changes on the given executor, sending background events to the background use
 * case and foreground events to the foreground use case. A foreground event is passed on together
 * with the previous event only when there was no previous event or that event was a background
 * one. A foreground event that follows another foreground event is therefore ignored.
 */
package com.instabug.apm.appflow

import com.instabug.apm.appStateDispacher.AppStateDispatcher
import com.instabug.apm.appStateDispacher.AppStateEventHolder
import com.instabug.apm.appflow.usecases.AppFlowUseCase
import com.instabug.apm.di.DependencyProvider
import com.instabug.library.core.eventbus.AppStateEvent
import java.util.concurrent.Executor

internal class AppFlowStateListener(
    private val foregroundUseCaseProvider: DependencyProvider,
    private val backgroundUseCaseProvider: DependencyProvider,
    private val executor: Executor,
) : AppStateDispatcher {
    override fun onAppStateChanged(events: AppStateEventHolder) {
        executor.execute {
            handleAppStateEvents(events)
        }
    }

    private fun handleAppStateEvents(events: AppStateEventHolder) {
        // A holder with no current event does nothing, and a provider that returns no use case
        // makes that event a no-op through the safe call.
        events.getEvent()?.let { event ->
            when (event) {
                is AppStateEvent.BackgroundAppStateEvent -> {
                    backgroundUseCaseProvider.invoke<AppFlowUseCase>()?.invoke(Unit)
                }

                is AppStateEvent.ForegroundAppStateEvent -> {
                    dispatchForegroundEvent(event, events.getPreviousEvent())
                }
            }
        }
    }

    private fun dispatchForegroundEvent(
        event: AppStateEvent.ForegroundAppStateEvent,
        previousEvent: AppStateEvent?,
    ) {
        if (previousEvent == null || previousEvent is AppStateEvent.BackgroundAppStateEvent) {
            foregroundUseCaseProvider.invoke<AppFlowUseCase>()?.invoke(event to previousEvent)
        }
    }
}
