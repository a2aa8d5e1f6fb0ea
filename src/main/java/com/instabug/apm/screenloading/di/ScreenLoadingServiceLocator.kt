/*
 * Wires the screen-loading components together. It lazily builds and caches one
 * ScreenLoadingManager, and offers methods for validators, the availability checker, the native
 * handler factory and the CP handler. The manager is created under the shared ServiceLocator lock
 * with a double-checked lookup, and only on Jelly Bean or above; below that getManager returns
 * null on every call. The other factory methods each build fresh objects from ServiceLocator
 * dependencies. The manager and both handler kinds receive the executor looked up by the name
 * screen-loading-executor.
 */
package com.instabug.apm.screenloading.di

import android.annotation.SuppressLint
import android.os.Build
import androidx.annotation.RequiresApi
import com.instabug.apm.cache.model.UiLoadingModel
import com.instabug.apm.configuration.FeatureAvailabilityChecker
import com.instabug.apm.di.ContextProvider
import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.sanitization.Validator
import com.instabug.apm.screenloading.ScreenLoadingFeatureAvailabilityChecker
import com.instabug.apm.screenloading.handler.CPScreenLoadingHandlerImpl
import com.instabug.apm.screenloading.handler.NativeScreenLoadingHandlerFactory
import com.instabug.apm.screenloading.handler.NativeScreenLoadingHandlerImpl
import com.instabug.apm.screenloading.manager.ScreenLoadingManager
import com.instabug.apm.screenloading.manager.ScreenLoadingManagerImpl
import com.instabug.apm.screenloading.repo.NativeScreenLoadingRepo
import com.instabug.apm.screenloading.repo.NativeScreenLoadingRepoFactory
import com.instabug.apm.screenloading.validator.EndScreenLoadingConfigurationValidator
import com.instabug.apm.screenloading.validator.NativeScreenLoadingStagesValidator
import com.instabug.apm.uitrace.di.UiTracesServiceLocator
import com.instabug.library.BuildFieldsProvider
import com.instabug.library.factory.ParameterizedFactory
import com.instabug.library.settings.SettingsManager
import java.util.concurrent.Executor

internal object ScreenLoadingServiceLocator {

    /**
     * Stays null until a manager is built, so on devices below Jelly Bean nothing is ever cached.
     */
    private var _screenLoadingManager: ScreenLoadingManager? = null

    /**
     * The outer null check skips the lock once a manager is cached. The inner check stops two
     * threads that both saw null from building two managers. SuppressLint covers the
     * Jelly-Bean-only builder, which is guarded by isBelowJellybean.
     */
    @SuppressLint("NewApi")
    @JvmStatic
    fun getManager(): ScreenLoadingManager? = _screenLoadingManager ?: synchronized(
        ServiceLocator.getServiceLocatorLock()
    ) {
        // For example, with a build version of 15 (below Jelly Bean's 16), the if yields null,
        // nothing is stored, and the caller gets null.
        _screenLoadingManager ?: (if (!isBelowJellybean()) {
            createScreenLoadingManager()
        } else {
            null
        }).also {
            if (it != null) {
                _screenLoadingManager = it
            }
        }
    }

    private fun isBelowJellybean(): Boolean =
        BuildFieldsProvider.provideBuildVersion() < Build.VERSION_CODES.JELLY_BEAN

    /**
     * This is a getter, so the executor is fetched from ServiceLocator by name on every access and
     * is not held here. The manager, the native factory and the CP handler all ask for the same
     * name.
     */
    private val screenLoadingSingleThreadExecutor: Executor
        get() = ServiceLocator.getSingleThreadExecutor("screen-loading-executor")

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    private fun createScreenLoadingManager(): ScreenLoadingManager {
        val configurationProvider = ServiceLocator.getApmConfigurationProvider()

        val settingsManager = SettingsManager.getInstance()
        // The native factory, the CP handler and the end validator are passed as providers, not
        // instances, so the manager can obtain them later through invoke.
        val nativeScreenLoadingFactoryProvider = NativeScreenLoadingFactoryProvider()
        val cPScreenLoadingHandlerProvider = CPScreenLoadingHandlerProvider()
        val compositeApmUiTraceActivityCallbacks =
            UiTracesServiceLocator.getCompositeApmUiTraceActivityCallbacks()
        val nativeScreenLoadingRepoFactory = NativeScreenLoadingRepoFactory()
        val uiLoadingMetricCacheHandler = ServiceLocator.getUiLoadingMetricCacheHandler()
        val logger = ServiceLocator.getApmLogger()
        val contextProvider = ContextProvider()
        val endScreenLoadingConfigurationValidatorProvider =
            EndScreenLoadingConfigurationValidatorProvider()
        return ScreenLoadingManagerImpl(
            configurationProvider,
            screenLoadingSingleThreadExecutor,
            settingsManager,
            nativeScreenLoadingFactoryProvider,
            cPScreenLoadingHandlerProvider,
            compositeApmUiTraceActivityCallbacks,
            nativeScreenLoadingRepoFactory,
            uiLoadingMetricCacheHandler,
            logger,
            contextProvider,
            endScreenLoadingConfigurationValidatorProvider
        )
    }

    /**
     * Builds a new validator per call, reading the configuration provider and logger from
     * ServiceLocator at that moment.
     */
    fun getEndScreenLoadingConfigurationValidator(): Validator<Unit> {
        val configurationProvider = ServiceLocator.getApmConfigurationProvider()
        val logger = ServiceLocator.getApmLogger()
        return EndScreenLoadingConfigurationValidator(configurationProvider, logger)
    }

    fun getNativeScreenLoadingStagesValidator(): Validator<UiLoadingModel> =
        NativeScreenLoadingStagesValidator()

    /**
     * Returns a new checker on each call. It logs through the APM logger when a flag is off.
     */
    fun getScreenLoadingFeatureAvailabilityChecker(): FeatureAvailabilityChecker {
        val apmConfigurationProvider = ServiceLocator.getApmConfigurationProvider()
        val logger = ServiceLocator.getApmLogger()
        return ScreenLoadingFeatureAvailabilityChecker(apmConfigurationProvider, logger)
    }

    /**
     * The returned factory captures the named executor, the configuration provider, the logger and
     * a Handler provider that makes a new main-looper Handler on each invoke.
     */
    fun createNativeScreenLoadingHandlerFactory(): ParameterizedFactory<NativeScreenLoadingHandlerImpl, NativeScreenLoadingRepo> {
        val mainThreadHandlerProvider = MainThreadHandlerProvider()
        val apmConfigurationProvider = ServiceLocator.getApmConfigurationProvider()
        val apmLogger = ServiceLocator.getApmLogger()
        return NativeScreenLoadingHandlerFactory(
            screenLoadingSingleThreadExecutor,
            mainThreadHandlerProvider,
            apmConfigurationProvider,
            apmLogger
        )
    }

    /**
     * Each call builds a new CP handler that uses the same named screen-loading executor as the
     * native handler factory.
     */
    fun createCpScreenLoadingHandler(): CPScreenLoadingHandlerImpl {
        val apmConfigurationProvider = ServiceLocator.getApmConfigurationProvider()
        val uiLoadingMetricCacheHandler = ServiceLocator.getUiLoadingMetricCacheHandler()
        return CPScreenLoadingHandlerImpl(
            apmConfigurationProvider,
            uiLoadingMetricCacheHandler,
            screenLoadingSingleThreadExecutor,
            ServiceLocator.getApmLogger()
        )
    }
}
