package com.instabug.apm.appflow.manager

import com.instabug.apm.appStateDispacher.AppStateDispatcher
import com.instabug.apm.appStateDispacher.AppStateListener
import com.instabug.apm.appflow.configuration.AppFlowConfigurations
import com.instabug.apm.appflow.usecases.AppFlowUseCase
import com.instabug.apm.common.concurrent.ExecutorErrors
import com.instabug.apm.di.DependencyProvider
import com.instabug.apm.handler.session.SessionObserver
import com.instabug.apm.handler.session.SessionObserverUtils
import com.instabug.apm.model.TimedValue
import com.instabug.apm.v3_session_data_readiness.SessionDataReadinessListener
import com.instabug.apm.v3_session_data_readiness.SessionDataReadinessState
import com.instabug.apm.v3_session_data_readiness.SessionReadinessRegistry
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService

internal class AppFlowManagerImpl(
    private val startAppFlowUseCaseProvider: DependencyProvider<AppFlowUseCase<TimedValue<String?>, Unit>?>,
    private val endAppFlowUseCaseProvider: DependencyProvider<AppFlowUseCase<TimedValue<String?>, Unit>?>,
    private val setFlowAttributeUseCaseProvider: DependencyProvider<AppFlowUseCase<TimedValue<Pair<String, String?>>, Unit>?>,
    private val appFlowDisabledUseCaseProvider: DependencyProvider<AppFlowUseCase<Unit, Unit>?>,
    private val appFlowAppLaunchUseCaseProvider: DependencyProvider<AppFlowUseCase<Unit, Unit>?>,
    private val appFlowConfigurationProvider: AppFlowConfigurations,
    private val sessionObserver: SessionObserver,
    private val appFlowAppStateEventListenerProvider: DependencyProvider<AppStateListener?>,
    private val appStateEventDispatcher: AppStateDispatcher,
    private val appFlowApmSessionReadinessHandlerProvider: DependencyProvider<SessionDataReadinessState?>,
    private val apmSessionLazyDataProvider: SessionReadinessRegistry,
    private val executorProvider: DependencyProvider<ExecutorService>,
) : AppFlowManager, SessionDataReadinessListener {

    /**
     * The provider is invoked on every access, so each task goes to whatever executor the provider
     * returns at that moment.
     */
    private val executor: ExecutorService
        get() = executorProvider.invoke()
    private var appStateListener: AppStateListener? = null
    private var sessionReadinessHandler: SessionDataReadinessState? = null

    private fun startListening() {
        // This runs on every call, even when listening is already active.
        SessionObserverUtils.register(sessionObserver)
        // A null listener means listening is not active yet, so the app state listener and the
        // readiness handler are set up together once.
        if (appStateListener == null) {
            // If the provider returns null, appStateListener stays null and the next call tries
            // again.
            appFlowAppStateEventListenerProvider.invoke()?.also {
                appStateListener = it
                appStateEventDispatcher.register(it)
            }
            // Runs even when no app state listener was obtained.
            startReadinessHandler()
        }
    }

    /**
     * Safe to call repeatedly: each reference is cleared after it is unregistered, so a second
     * call unregisters nothing.
     */
    private fun stopListening() {
        SessionObserverUtils.unregister(sessionObserver)

        appStateListener?.let {
            appStateEventDispatcher.unregister(it)
        }
        appStateListener = null
        stopReadinessHandler()
    }

    private fun startReadinessHandler() {
        // The null check keeps a handler from being registered twice when awaitPendingTasks and
        // startListening both reach this point.
        if (sessionReadinessHandler == null) {
            sessionReadinessHandler = appFlowApmSessionReadinessHandlerProvider.invoke()?.also {
                apmSessionLazyDataProvider.register(it)
            }
        }
    }

    private fun stopReadinessHandler() {
        sessionReadinessHandler?.let {
            apmSessionLazyDataProvider.unregister(it)
        }
        sessionReadinessHandler = null
    }

    /**
     * Listening stops before the disabled use case runs, so no app state or readiness callbacks
     * start new work during cleanup.
     */
    private fun onDisabled() {
        stopListening()
        appFlowDisabledUseCaseProvider.invoke()?.invoke(Unit)
    }

    override fun onAppLaunch() {
        // Every public entry point only queues work on the executor, so flow use cases run in the
        // order they were submitted and never on the caller's thread.
        executor.execute {
            appFlowAppLaunchUseCaseProvider.invoke()?.invoke(Unit)
        }
    }

    override fun startFlow(name: TimedValue<String?>) {
        executor.execute {
            startAppFlowUseCaseProvider.invoke()?.invoke(name)
        }
    }

    override fun endFlow(name: TimedValue<String?>) {
        executor.execute {
            endAppFlowUseCaseProvider.invoke()?.invoke(name)
        }
    }

    override fun setFlowAttribute(attribute: TimedValue<Pair<String, String?>>) {
        executor.execute {
            setFlowAttributeUseCaseProvider.invoke()?.invoke(attribute)
        }
    }

    override fun onFeatureEnabled() {
        executor.execute {
            // The configuration is read on the executor thread, at the time the task runs rather
            // than when the event arrives.
            if (appFlowConfigurationProvider.enabled) {
                startListening()
            }
        }
    }

    override fun onFeatureDisabled() {
        executor.execute {
            // A disable event may arrive while the configuration still reports the feature as
            // enabled; in that case listening is kept active instead of being torn down.
            if (appFlowConfigurationProvider.enabled) {
                startListening()
            } else {
                onDisabled()
            }
        }
    }

    // Registers the readiness handler on the executor thread and blocks until that is done.
    override fun awaitPendingTasks() {
        // A failure of the task or of the wait is reported through ExecutorErrors and is not
        // thrown to the caller.
        runCatching {
            executor.submit(Callable {
                if (appFlowConfigurationProvider.enabled) {
                    startReadinessHandler()
                }
            }).get()
        }.onFailure {
            ExecutorErrors.reportError(it)
        }
    }
}
