/*
 * Hands each new-session notification to an executor obtained from the provider; the task then
 * looks up the app-flow use case and passes it the running and previous sessions as a pair.
 */
package com.instabug.apm.appflow

import com.instabug.apm.appflow.usecases.AppFlowUseCase
import com.instabug.apm.di.DependencyProvider
import com.instabug.apm.handler.session.SessionObserver
import com.instabug.library.model.common.Session
import java.util.concurrent.Executor

internal class AppFlowSessionListener(
    private val executorProvider: DependencyProvider,
    private val appFlowNewSessionUseCaseProvider: DependencyProvider,
) : SessionObserver {

    override fun onNewSessionStarted(runningSession: Session, session: Session?) {
        executorProvider.invoke<Executor>().execute {
            notifyNewSession(runningSession, session)
        }
    }

    private fun notifyNewSession(runningSession: Session, session: Session?) {
        // The use case is resolved again for each notification, and when the provider yields null
        // the notification is dropped.
        appFlowNewSessionUseCaseProvider.invoke<AppFlowUseCase>()
            ?.invoke(runningSession to session)
    }
}
