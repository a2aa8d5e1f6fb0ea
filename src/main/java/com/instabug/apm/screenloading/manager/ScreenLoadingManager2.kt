/*
 * Starts and stops screen loading tracking and routes end-of-loading events to one of two handlers
 * chosen by platform: a native handler backed by its own repository, or a cross-platform UI trace
 * handler. Most public calls hop onto the executor, where the nullable fields are created,
 * released and read. reportScreenLoadingCP and cacheCurrentScreenLoadingCP instead run on the
 * calling thread. Each handler joins the composite activity callbacks when it is created and
 * leaves them when it is released. End events are dropped unless the validator passes, the
 * arguments are non-null and the matching handler exists.
 */
package com.instabug.apm.screenloading.manager

import android.app.Activity
import android.content.Context
import com.instabug.apm.cache.handler.uitrace.UiLoadingMetricCacheHandler
import com.instabug.apm.configuration.ApmConfigurationProvider
import com.instabug.apm.di.DependencyProvider
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.sanitization.Validator
import com.instabug.apm.screenloading.handler.ScreenLoadingHandler
import com.instabug.apm.screenloading.handler.UiTraceScreenLoadingHandler
import com.instabug.apm.screenloading.repo.ScreenLoadingRepo
import com.instabug.apm.uitrace.activitycallbacks.CompositeUiTraceActivityCallbacks
import com.instabug.apm.util.ApmLogUtils
import com.instabug.library.factory.Factory
import com.instabug.library.factory.ParameterizedFactory
import com.instabug.library.settings.SettingsManager
import java.util.concurrent.Executor

internal class ScreenLoadingManager2(
    private val configurationProvider: ApmConfigurationProvider,
    private val executor: Executor,
    private val settingsManager: SettingsManager,
    private val nativeScreenLoadingHandlerFactoryProvider: DependencyProvider,
    private val cpScreenLoadingHandlerProvider: DependencyProvider,
    private val compositeApmUiTraceActivityCallbacks: CompositeUiTraceActivityCallbacks,
    private val nativeScreenLoadingRepoFactory: Factory,
    private val cacheHandler: UiLoadingMetricCacheHandler,
    private val logger: InternalLogger,
    private val contextProvider: DependencyProvider,
    private val endScreenLoadingValidatorProvider: DependencyProvider,
) : ScreenLoadingManager {

    /**
     * Set together with nativeRepo on the native path; both stay null on the cross-platform path.
     */
    private var nativeHandler: ScreenLoadingHandler? = null
    private var nativeRepo: ScreenLoadingRepo? = null
    /**
     * Set only on the cross-platform path. Every use goes through ?., so calls do nothing while it
     * is null.
     */
    private var cpHandler: UiTraceScreenLoadingHandler? = null

    override fun start() {
        executor.execute { startIfEnabled() }
    }

    override fun onStateChanged() {
        executor.execute { startOrStopFeature() }
    }

    /**
     * Caches the traces still in progress, unlike the stop path taken when the feature is turned
     * off, which discards them.
     */
    override fun endAll() {
        executor.execute { cacheTraces() }
    }

    override fun <T : Activity> endScreenLoading(activity: Class<T>?, capture: EventTimeMetricCapture?) {
        executor.execute { handleNativeScreenLoading(activity, capture) }
    }

    override fun endScreenLoadingCP(timeStampMicro: Long?, uiTraceId: Long?) {
        executor.execute { handleCpScreenLoading(timeStampMicro, uiTraceId) }
    }

    /**
     * All three values must be present, otherwise the report is silently dropped.
     */
    override fun reportScreenLoadingCP(startTimeStampMicro: Long?, durationMicro: Long?, uiTraceId: Long?) {
        if (startTimeStampMicro != null && durationMicro != null && uiTraceId != null) {
            cpHandler?.reportScreenLoading(startTimeStampMicro, durationMicro, uiTraceId)
        }
    }

    override fun cacheCurrentScreenLoadingCP() {
        cpHandler?.cacheCurrentTrace()
    }

    /**
     * Runs on the caller's thread. Repeated calls are harmless because each create step checks for
     * an existing instance first.
     */
    override fun startSynchronous() {
        try {
            if (isNativeApp()) {
                createNativeRepo()
            } else {
                createCpHandler()
            }
        } catch (e: Throwable) {
            ApmLogUtils.logError(logger, "Error while starting ScreenLoading feature", e)
        }
    }

    private fun isNativeApp(): Boolean {
        val context = contextProvider() as Context
        // Platform value 2 selects the native path; any other value takes the cross-platform path.
        return settingsManager.getEarlyCurrentPlatform(context) == 2
    }

    /**
     * The validator is fetched from its provider on each end event, so its result can change
     * between calls.
     */
    private fun passesSanitization(): Boolean =
        (endScreenLoadingValidatorProvider() as Validator<Unit>).validate(Unit)

    private fun createNativeRepo() {
        if (nativeRepo == null) {
            nativeRepo = nativeScreenLoadingRepoFactory.create() as ScreenLoadingRepo
        }
        // The handler is built only after the repo exists, because the factory takes the repo as
        // its argument.
        nativeRepo?.let { createNativeHandler(it) }
    }

    private fun createNativeHandler(repo: ScreenLoadingRepo) {
        if (nativeHandler == null) {
            val factory =
                nativeScreenLoadingHandlerFactoryProvider() as ParameterizedFactory<ScreenLoadingHandler, ScreenLoadingRepo>
            val handler = factory.create(repo)
            // Added to the composite callbacks so it receives activity events;
            // releaseNativeResources removes it again.
            compositeApmUiTraceActivityCallbacks.add(handler)
            nativeHandler = handler
        }
    }

    private fun createCpHandler() {
        if (cpHandler == null) {
            val handler = cpScreenLoadingHandlerProvider() as UiTraceScreenLoadingHandler
            compositeApmUiTraceActivityCallbacks.add(handler)
            cpHandler = handler
        }
    }

    private fun releaseCpHandler() {
        cpHandler?.let { compositeApmUiTraceActivityCallbacks.remove(it) }
        cpHandler = null
    }

    /**
     * Clears the repo's tracked screens without caching them, then nulls both fields so a later
     * start builds new instances.
     */
    private fun releaseNativeResources() {
        nativeHandler?.let { compositeApmUiTraceActivityCallbacks.remove(it) }
        nativeRepo?.clearAll()
        nativeHandler = null
        nativeRepo = null
    }

    private fun stopFeature() {
        try {
            releaseNativeResources()
            releaseCpHandler()
            // Also empties the UI loading metric cache, not only the in-memory handlers.
            cacheHandler.clear()
        } catch (e: Throwable) {
            ApmLogUtils.logError(logger, "Error while stopping screenLoading feature", e)
        }
    }

    private fun cacheTraces() {
        try {
            // Native screens are validated and cached before being cleared; the cross-platform
            // handler is flushed.
            nativeRepo?.stopAllScreenLoading()
            cpHandler?.flush()
        } catch (e: Throwable) {
            ApmLogUtils.logError(logger, "An error occurred while caching screenLoading traces", e)
        }
    }

    private fun startIfEnabled() {
        if (configurationProvider.isScreenLoadingEnabled) startSynchronous()
    }

    /**
     * Called on state changes. When enabled it re-runs the start, which is safe to repeat; when
     * disabled it tears down both paths.
     */
    private fun startOrStopFeature() {
        if (configurationProvider.isScreenLoadingEnabled) {
            startSynchronous()
        } else {
            stopFeature()
        }
    }

    private fun handleNativeScreenLoading(activity: Class<*>?, capture: EventTimeMetricCapture?) {
        // Read into a local so the null check and the call use the same instance.
        val handler = nativeHandler
        if (passesSanitization() && activity != null && capture != null && handler != null) {
            handler.onNativeScreenLoading(activity, capture)
        }
    }

    private fun handleCpScreenLoading(timeStampMicro: Long?, uiTraceId: Long?) {
        val handler = cpHandler
        if (passesSanitization() && timeStampMicro != null && uiTraceId != null && handler != null) {
            handler.endScreenLoading(timeStampMicro, uiTraceId)
        }
    }
}
