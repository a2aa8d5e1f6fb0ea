/*
 * Wires the screen loading components from the service locators. The manager is built at most once
 * and cached, guarded by the service locator lock, and is null when the device's API level is
 * below Jelly Bean. The validators, availability checker, handler factory and UI trace handler are
 * constructed anew on every call. Every builder that needs an executor requests it by the same
 * name, and all except the cache validator take the configuration provider and logger from
 * ServiceLocator.
 */
package com.instabug.apm.screenloading.di

import android.os.Build
import com.instabug.apm.configuration.ApiAvailabilityChecker
import com.instabug.apm.di.MainThreadHandlerFactory
import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.sanitization.Validator
import com.instabug.apm.screenloading.ScreenLoadingAvailabilityChecker
import com.instabug.apm.screenloading.UiLoadingMetricHandlerFactory
import com.instabug.apm.screenloading.handler.ScreenLoadingHandler
import com.instabug.apm.screenloading.handler.ScreenLoadingWorkerFactory
import com.instabug.apm.screenloading.handler.UiTraceScreenLoadingHandler
import com.instabug.apm.screenloading.manager.ScreenLoadingManager
import com.instabug.apm.screenloading.manager.ScreenLoadingManagerImpl
import com.instabug.apm.screenloading.repo.ScreenLoadingRepo
import com.instabug.apm.screenloading.repo.ScreenLoadingRepoFactory
import com.instabug.apm.screenloading.validator.EndScreenLoadingValidator
import com.instabug.apm.screenloading.validator.ScreenLoadingCacheValidator
import com.instabug.apm.uitrace.di.UiTraceServiceLocator
import com.instabug.library.BuildFieldsProvider
import com.instabug.library.factory.ParameterizedFactory
import com.instabug.library.settings.SettingsManager
import java.util.concurrent.Executor

internal object ScreenLoadingDi {
    private var cachedManager: ScreenLoadingManager? = null

    /**
     * The first read takes no lock, and on a miss the lock is taken. On an unsupported API level
     * the stored value stays null, so every call there takes the lock again and returns null.
     */
    @JvmStatic
    fun getScreenLoadingManager(): ScreenLoadingManager? {
        return cachedManager ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
            // Re-read under the lock so two racing callers do not both build a manager.
            // Screen loading is not supported below API level 16
            cachedManager ?: (if (BuildFieldsProvider.provideBuildVersion() < Build.VERSION_CODES.JELLY_BEAN) null
            else createScreenLoadingManager()).also { cachedManager = it }
        }
    }

    /**
     * Each caller asks for the executor by this one name, so the manager, the handler factory and
     * the UI trace handler all receive whatever executor the locator returns for it.
     */
    private fun getScreenLoadingExecutor() = ServiceLocator.getSingleThreadExecutor("screen-loading-executor")

    /**
     * Gathers the manager's collaborators. The main-thread handler factory and the UI loading
     * metric handler factory are new instances, and the caching above limits this to a single
     * successful build.
     */
    private fun createScreenLoadingManager(): ScreenLoadingManager {
        val configurationProvider = ServiceLocator.getApmConfigurationProvider()
        val screenLoadingExecutor = getScreenLoadingExecutor()
        val settingsManager = SettingsManager.getInstance()
        val nativeHandlerFactoryProvider = NativeHandlerFactoryProvider()
        val cpHandlerFactoryProvider = CpHandlerProvider()
        val activityCallbacks = UiTraceServiceLocator.getCompositeActivityCallbacks()
        val repoFactory = ScreenLoadingRepoFactory()
        val cacheHandler = ServiceLocator.getUiLoadingMetricCacheHandler()
        val logger = ServiceLocator.getApmLogger()
        return ScreenLoadingManagerImpl(
            configurationProvider,
            screenLoadingExecutor,
            settingsManager,
            nativeHandlerFactoryProvider,
            cpHandlerFactoryProvider,
            activityCallbacks,
            repoFactory,
            cacheHandler,
            logger,
            MainThreadHandlerFactory(),
            UiLoadingMetricHandlerFactory()
        )
    }

    /**
     * Returns a new validator on each call, built from the current configuration provider and
     * logger.
     */
    fun createEndScreenLoadingValidator(): Validator<*>{
        val configurationProvider = ServiceLocator.getApmConfigurationProvider()
        val logger = ServiceLocator.getApmLogger()
        return EndScreenLoadingValidator(configurationProvider, logger)
    }

    fun createScreenLoadingCacheValidator(): Validator<*>{ return ScreenLoadingCacheValidator() }

    fun createApiAvailabilityChecker(): ApiAvailabilityChecker {
        val configurationProvider = ServiceLocator.getApmConfigurationProvider()
        val logger = ServiceLocator.getApmLogger()
        return ScreenLoadingAvailabilityChecker(configurationProvider, logger)
    }

    /**
     * Every ScreenLoadingHandler this factory creates receives the arguments captured here,
     * including one ScreenLoadingDelayedTasks acting as the main-thread handler provider.
     */
    fun createHandlerFactory(): ParameterizedFactory<ScreenLoadingHandler, ScreenLoadingRepo> {
        val screenLoadingExecutor = getScreenLoadingExecutor()
        val mainThreadHandlerProvider = ScreenLoadingDelayedTasks()
        val configurationProvider = ServiceLocator.getApmConfigurationProvider()
        val logger = ServiceLocator.getApmLogger()
        return ScreenLoadingWorkerFactory(screenLoadingExecutor, mainThreadHandlerProvider, configurationProvider, logger)
    }

    /**
     * Returns a new handler per call, so handlers from separate calls track their traces
     * independently.
     */
    fun createScreenLoadingHandler(): UiTraceScreenLoadingHandler {
        val configurationProvider = ServiceLocator.getApmConfigurationProvider()
        val cacheHandler = ServiceLocator.getUiLoadingMetricCacheHandler()
        val screenLoadingExecutor = getScreenLoadingExecutor()
        val logger = ServiceLocator.getApmLogger()
        return UiTraceScreenLoadingHandler(configurationProvider, cacheHandler, screenLoadingExecutor, logger)
    }
}
