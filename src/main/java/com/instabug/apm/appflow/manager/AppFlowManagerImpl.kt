/*
 * Runs app-flow work on a background executor by handing each public call to a use case obtained
 * fresh from its provider. start and onStateChanged read the configuration's enabled flag and
 * either begin listening or shut everything down. Listening registers the session observer, an
 * app-state listener and a session-readiness handler. The two nullable fields record what was
 * registered so that stopping can remove exactly those objects. A provider that returns null makes
 * the matching step do nothing.
 */
package com.instabug.apm.appflow.manager

import com.instabug.apm.appStateDispacher.AppStateEventDispatcher
import com.instabug.apm.appStateDispacher.AppStateEventListener
import com.instabug.apm.appflow.configuration.AppFlowConfigurationProvider
import com.instabug.apm.appflow.model.AppFlowAttribute
import com.instabug.apm.appflow.usecases.UseCase
import com.instabug.apm.common.concurrent.checkAndReportError
import com.instabug.apm.di.Provider
import com.instabug.apm.handler.session.APMSessionObserver
import com.instabug.apm.handler.session.SessionObserverHandler
import com.instabug.apm.model.TimeCaptureBoundModel
import com.instabug.apm.v3_session_data_readiness.APMSessionLazyDataProvider
import com.instabug.apm.v3_session_data_readiness.APMSessionReadinessHandler
import com.instabug.apm.v3_session_data_readiness.APMSessionReadinessManager
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService

internal class AppFlowManagerImpl(
    private val startAppFlowUseCaseProvider: Provider<UseCase<TimeCaptureBoundModel<String?>, Unit>?>,
    private val endAppFlowUseCaseProvider: Provider<UseCase<TimeCaptureBoundModel<String?>, Unit>?>,
    private val setFlowAttributeUseCaseProvider: Provider<UseCase<TimeCaptureBoundModel<AppFlowAttribute>, Unit>?>,
    private val appFlowDisabledUseCaseProvider: Provider<UseCase<Unit, Unit>?>,
    private val appFlowAppLaunchUseCaseProvider: Provider<UseCase<Unit, Unit>?>,
    private val appFlowConfigurationProvider: AppFlowConfigurationProvider,
    private val sessionObserver: APMSessionObserver,
    private val appFlowAppStateEventListenerProvider: Provider<AppStateEventListener?>,
    private val appStateEventDispatcher: AppStateEventDispatcher,
    private val appFlowApmSessionReadinessHandlerProvider: Provider<APMSessionReadinessHandler?>,
    private val apmSessionLazyDataProvider: APMSessionLazyDataProvider,
    private val executorProvider: Provider<ExecutorService>,
) : AppFlowManager, APMSessionReadinessManager {

    /**
     * The provider is called on every access instead of being cached, so each task is sent to
     * whatever executor it returns at that moment.
     */
    private val executor: ExecutorService
        get() = executorProvider.invoke()
    /**
     * Null means no app-state listener is registered. Apart from the constructor, this field and
     * the next one are only changed inside tasks run on the executor.
     */
    private var appStateListener: AppStateEventListener? = null
    private var sessionReadinessHandler: APMSessionReadinessHandler? = null

    /**
     * The session observer is registered on every call. The listener and the readiness handler are
     * only set up while appStateListener is null, so if the provider returned null earlier, a
     * later call tries again.
     */
    private fun startListening() {
        SessionObserverHandler.register(observer = sessionObserver)
        if (appStateListener == null) {
            appFlowAppStateEventListenerProvider.invoke()?.also {
                appStateListener = it
                appStateEventDispatcher.addListener(it)
            }
            startReadinessHandler()
        }
    }

    /**
     * Both fields are reset to null so that a later startListening builds and registers new
     * objects.
     */
    private fun stopListening() {
        SessionObserverHandler.unregister(observer = sessionObserver)

        appStateListener?.let {
            appStateEventDispatcher.removeListener(it)
        }
        appStateListener = null
        stopReadinessHandler()
    }

    private fun startReadinessHandler() {
        // The null check keeps a handler from being registered twice when registerReadinessHandler and
        // startListening both reach this point.
        if (sessionReadinessHandler == null) {
            sessionReadinessHandler = appFlowApmSessionReadinessHandlerProvider.invoke()?.also {
                apmSessionLazyDataProvider.registerHandler(it)
            }
        }
    }

    private fun stopReadinessHandler() {
        sessionReadinessHandler?.let {
            apmSessionLazyDataProvider.unregisterHandler(it)
        }
        sessionReadinessHandler = null
    }

    /**
     * Listening stops before the disabled use case runs, so no further events reach the flows
     * while that use case handles the disabled state.
     */
    private fun onDisabled() {
        stopListening()
        appFlowDisabledUseCaseProvider.invoke()?.invoke(Unit)
    }

    /**
     * A null use case from the provider makes this task do nothing.
     */
    override fun onNewAppLaunch() {
        executor.execute {
            appFlowAppLaunchUseCaseProvider.invoke()?.invoke(Unit)
        }
    }

    override fun startFlow(name: TimeCaptureBoundModel<String?>) {
        executor.execute {
            startAppFlowUseCaseProvider.invoke()?.invoke(name)
        }
    }

    override fun endFlow(name: TimeCaptureBoundModel<String?>) {
        executor.execute {
            endAppFlowUseCaseProvider.invoke()?.invoke(name)
        }
    }

    override fun setAttribute(attribute: TimeCaptureBoundModel<AppFlowAttribute>) {
        executor.execute {
            setFlowAttributeUseCaseProvider.invoke()?.invoke(attribute)
        }
    }

    /**
     * Only turns listening on. A disabled configuration leaves the current state as it is, unlike
     * onStateChanged.
     */
    override fun start() {
        executor.execute {
            if (appFlowConfigurationProvider.enabled) {
                startListening()
            }
        }
    }

    /**
     * Called when the configuration may have changed. It enables or tears down listening to match
     * the current enabled flag.
     */
    override fun onStateChanged() {
        executor.execute {
            if (appFlowConfigurationProvider.enabled) {
                startListening()
            } else {
                onDisabled()
            }
        }
    }

    // Registers the readiness handler on the executor thread and blocks until that is done.
    override fun registerReadinessHandler() {
        // A failure of the task or of the wait is reported through checkAndReportError and is not
        // thrown to the caller.
        runCatching {
            executor.submit(Callable {
                if (appFlowConfigurationProvider.enabled) {
                    startReadinessHandler()
                }
            }).get()
        }.onFailure {
            it.checkAndReportError()
        }
    }
}
