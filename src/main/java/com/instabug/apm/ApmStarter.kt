package com.instabug.apm

import android.app.Application
import com.instabug.apm.appflow.di.AppFlowServiceLocator
import com.instabug.apm.compose.compose_spans.ComposeSpansServiceLocator
import com.instabug.apm.di.APMSessionReadinessManagersProvider
import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.handler.session.APMSessionObserver
import com.instabug.apm.handler.session.SessionObserverHandler
import com.instabug.apm.screenloading.di.ScreenLoadingServiceLocator
import com.instabug.apm.uitrace.di.UiTracesServiceLocator
import com.instabug.library.core.InstabugCore
import com.instabug.library.model.common.Session
import com.instabug.library.util.threading.PoolProvider

/**
 * The library's start: what the host app, which runs the core SDK, calls. [start] takes the
 * Application; afterwards the host hands over only what the core gets: the APM feature JSON it
 * fetched ([onFeaturesFetched]) and the start and end of its sessions.
 */
object ApmStarter {

    /**
     * What a new APM session brings along: the records kept before it are moved into it and the
     * core's experiments are stored for it.
     */
    private val newSessionObserver = APMSessionObserver { session, lastSession ->
        ServiceLocator.createExecutionTracesMigrationHandler().migrate(session, lastSession ?: session)
        // A first session has no previous one, so it stands in for itself and migrate always gets
        // a non-null second session.
        ServiceLocator.createNetworkLogMigrationHandler().migrate(session, lastSession ?: session)
        ServiceLocator.getExperimentHandler()?.storeExperimentsAsync(session.id)
        ServiceLocator.getFragmentSpansHelper().onNewSessionStarted(session.id)
    }

    @JvmStatic
    fun start(application: Application) {
        // Set before any locator lookup below, so components created from here on have the
        // context.
        ServiceLocator.setAppContext(application)
        val configurationProvider = ServiceLocator.getApmConfigurationProvider()
        // The handler gets whether APM was enabled at start; later configuration changes reach the
        // features through onFeaturesFetched.
        ServiceLocator.getAppLifecycleHandler(application, configurationProvider.isAPMEnabled).register()
        ServiceLocator.getAppStateEventDispatcher().start()
        SessionObserverHandler.register(newSessionObserver)
        UiTracesServiceLocator.getManager()?.start()
        ScreenLoadingServiceLocator.getManager()?.start()
        ComposeSpansServiceLocator.getComposeSpansManager()?.start()
        // A started flow manager also counts this start as a new app launch.
        AppFlowServiceLocator.flowManager?.apply {
            start()
            onNewAppLaunch()
        }
        ServiceLocator.getFragmentSpansHelper().startFragmentsLifecycleCapturing()
        // Readiness handlers are registered before the core is handed the session data controller
        // and lazy data provider.
        APMSessionReadinessManagersProvider().invoke().forEach { it.registerReadinessHandler() }
        InstabugCore.registerFeatureSessionDataController(ServiceLocator.getSessionDataController())
        InstabugCore.registerFeatureSessionLazyDataProvider(ServiceLocator.getAPMSessionLazyDataProvider())
        // Sessions kept from earlier runs may be sent once everything above is registered.
        sync()
    }

    /**
     * Stores the APM feature JSON and tells each feature, so that one turned off stops and clears.
     */
    @JvmStatic
    fun onFeaturesFetched(featuresJson: String?): Boolean {
        // This is the configuration's own result. The features below are told either way, and each
        // reads the stored configuration.
        val handled = ServiceLocator.getConfiguration().handleConfiguration(featuresJson)
        UiTracesServiceLocator.getManager()?.onStateChanged()
        ScreenLoadingServiceLocator.getManager()?.onStateChanged()
        ComposeSpansServiceLocator.getComposeSpansManager()?.onStateChanged()
        ServiceLocator.getWebViewTraceManager()?.onStateChanged()
        AppFlowServiceLocator.flowManager?.onStateChanged()
        val configurationProvider = ServiceLocator.getApmConfigurationProvider()
        // Both branches matter: fragment spans turned back on must start capturing again, not only
        // stop when off.
        ServiceLocator.getFragmentSpansHelper().apply {
            if (configurationProvider.isFragmentSpansEnabled) {
                startFragmentsLifecycleCapturing()
            } else {
                onFeatureDisabled()
            }
        }
        // Network logs have no manager: what the configuration turned off is cleared from the store,
        // on the thread that stores the logs.
        ServiceLocator.postNetworkLogTask {
            val logs = ServiceLocator.getNetworkLogHandler()
            // A disabled network feature removes every log, so the finer checks run only while it
            // is enabled.
            if (!configurationProvider.isNetworkFeatureEnabled) logs.removeAll() else configurationProvider.run {
                if (!isNetworkGraphQlFeatureEnabled) logs.removeGraphQlData()
                if (!isNetworkGrpcInterceptionFeatureEnabled) logs.removeGrpcData()
                if (!isW3CNetworkExternalTraceIdEnabled) logs.clearW3CExternalTraceIdCache()
                if (!isAttachingGeneratedW3CExternalTraceIdFeatureAvailable) logs.clearGeneratedW3CExternalTraceIdCache()
                if (!isAttachingCapturedW3CExternalTraceIdFeatureAvailable) logs.clearCapturedW3CExternalTraceIdCache()
                // Network spans are cleared also when there is no interception configuration at
                // all.
                if (ServiceLocator.getNetworkInterceptionConfiguration()?.isNetworkSpansEnabled() != true) logs.clearNetworkSpansData()
            }
        }
        // Nor have app launches, execution traces and experiments: turned off, their stores are cleared.
        PoolProvider.getSingleThreadExecutor("apm_app_launch").execute {
            if (!configurationProvider.isAppLaunchesEnabled) ServiceLocator.getAppLaunchesHandler().removeAll()
            if (!configurationProvider.isExecutionTraceFeatureEnabled) ServiceLocator.getExecutionTracesHandler().removeAll()
        }
        if (!configurationProvider.isExperimentsFeatureEnabled) ServiceLocator.getExperimentHandler()?.clearAllExperimentsAsync()
        return handled
    }

    /**
     * A core session started: it gets an APM session, and the sessions before it may now be sent.
     */
    @JvmStatic
    fun onCoreSessionStarted(session: Session) {
        ServiceLocator.getSessionHandler().startSession(session)
        sync()
    }

    @JvmStatic
    fun onCoreSessionEnded(endReason: Int) {
        // UI traces and screen loadings end before the session itself, while it is still the
        // current one.
        UiTracesServiceLocator.getManager()?.endAll()
        ScreenLoadingServiceLocator.getManager()?.endAll()
        ServiceLocator.getSessionHandler().endSession(endReason)
    }

    /**
     * The sync sends on the thread that runs it, so it runs off the caller's.
     */
    private fun sync() {
        // Posted to the background executor, so the caller returns at once.
        PoolProvider.getInstance().backgroundExecutor.execute { ServiceLocator.getSyncService().start() }
    }
}
