/*
 * Routes app state changes to AppFlow use cases on a background executor. A background event runs
 * the background use case. A foreground event runs the foreground use case only when it is the
 * first event or follows a background event, so back-to-back foreground events trigger it once.
 * Providers are resolved per event, and a null use case means nothing runs.
 */
package com.instabug.apm.appflow

import com.instabug.apm.appStateDispacher.AppStateEventListener
import com.instabug.apm.appStateDispacher.CombinedAppStateEvents
import com.instabug.apm.appflow.usecases.UseCase
import com.instabug.apm.di.Provider
import com.instabug.library.core.eventbus.AppStateEvent
import java.util.concurrent.Executor

internal class AppFlowAppStateEventListener(
    private val foregroundUseCaseProvider: Provider<UseCase<Pair<AppStateEvent.ForegroundAppStateEvent, AppStateEvent.BackgroundAppStateEvent?>, Unit>?>,
    private val backgroundUseCaseProvider: Provider<UseCase<Unit, Unit>?>,
    private val executor: Executor
) : AppStateEventListener {

    override fun invoke(events: CombinedAppStateEvents) {
        executor.execute {
            // A null current event does nothing.
            events.currentAppStateEvent?.let { event ->
                when (event) {
                    is AppStateEvent.BackgroundAppStateEvent -> {
                        backgroundUseCaseProvider()?.invoke(Unit)
                    }

                    is AppStateEvent.ForegroundAppStateEvent -> {
                        delegateToForegroundUseCaseIfPossible(
                            events.previousAppStateEvent,
                            event
                        )
                    }
                }
            }
        }
    }

    private fun delegateToForegroundUseCaseIfPossible(
        previousEvent: AppStateEvent?,
        currentEvent: AppStateEvent.ForegroundAppStateEvent
    ) {
        if (previousEvent == null || previousEvent is AppStateEvent.BackgroundAppStateEvent)
            // The previous event is null on the first transition, which is why the pair's second
            // element is nullable.
            foregroundUseCaseProvider()?.invoke(
                currentEvent to previousEvent
            )
    }
}
