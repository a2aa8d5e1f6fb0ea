/*
 * Supplies the nullable foreground use case from AppFlowServiceLocator. Its input pairs a
 * foreground event with an optional background event, and it returns Unit.
 */
package com.instabug.apm.appflow.di

import com.instabug.apm.appflow.usecases.UseCase
import com.instabug.apm.di.Provider
import com.instabug.library.core.eventbus.AppStateEvent

internal class AppFlowForegroundUseCaseProvider : Provider<UseCase<Pair<AppStateEvent.ForegroundAppStateEvent, AppStateEvent.BackgroundAppStateEvent?>, Unit>?>{
    override fun invoke(): UseCase<Pair<AppStateEvent.ForegroundAppStateEvent, AppStateEvent.BackgroundAppStateEvent?>, Unit>? {
        return AppFlowServiceLocator.getAppFlowForegroundUseCase()
    }
}
