/*
 * Forwards each new session start to the AppFlow new-session use case on the executor resolved at
 * call time. The use case receives the running session paired with the previous one, which may be
 * null, and is skipped when its provider yields null.
 */
package com.instabug.apm.appflow

import com.instabug.apm.appflow.usecases.UseCase
import com.instabug.apm.di.Provider
import com.instabug.apm.handler.session.APMSessionObserver
import com.instabug.library.model.common.Session
import java.util.concurrent.Executor

internal class AppFlowSessionObserver(
    private val executorProvider: Provider<out Executor>,
    private val appFlowNewSessionUseCaseProvider: Provider<UseCase<Pair<Session, Session?>, Unit>?>
) : APMSessionObserver {
    override fun onNewSessionStarted(
        runningSession: Session,
        lastSession: Session?
    ) {
        executorProvider().execute {
            appFlowNewSessionUseCaseProvider()?.invoke(runningSession to lastSession)
        }
    }
}
