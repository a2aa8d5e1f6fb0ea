/*
 * Chooses which activity-callback sets are attached to the composite UI trace callbacks, based on
 * configuration and on whether the early platform value equals 2 (native). initialize,
 * feature-state changes and endAllUiTraces run their work inside runCatching and log failures
 * instead of throwing; all but a direct initialize call run on the executor. At most one native
 * callback set and one cross-platform handler are tracked in fields, so repeated registration
 * attaches each only once. Disabling the feature detaches both and clears the repo. Screen events
 * from cross-platform code are forwarded only while a cross-platform handler is attached.
 */
package com.instabug.apm.uitrace.manager

import android.content.Context
import com.instabug.apm.configuration.ApmConfigurationProvider
import com.instabug.apm.di.DependencyProvider
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.uitrace.activitycallbacks.ActivityCallbacks
import com.instabug.apm.uitrace.activitycallbacks.CompositeUiTraceActivityCallbacks
import com.instabug.apm.uitrace.handler.CrossPlatformUiTraceHandler
import com.instabug.apm.uitrace.repo.UiTraceRepo
import com.instabug.apm.uitrace.util.UiTraceHelper
import com.instabug.apm.util.ApmLogUtils
import com.instabug.apm.util.device.DeviceStateProvider2
import com.instabug.library.settings.SettingsManager
import com.instabug.library.tracking.InstabugInternalTrackingDelegate
import java.util.concurrent.Executor

internal class UiTraceManager(
    private val compositeApmUiTraceActivityCallbacks: CompositeUiTraceActivityCallbacks,
    private val nativeAutomaticUiTraceHandlerProvider: DependencyProvider,
    private val cpAutomaticUiTraceHandlerProvider: DependencyProvider,
    private val customUiTracesHandlerActivityCallbacksProvider: DependencyProvider,
    private val configurationProvider: ApmConfigurationProvider,
    private val executor: Executor,
    private val repo: UiTraceRepo,
    private val internalTrackingDelegate: InstabugInternalTrackingDelegate,
    private val deviceStateProvider: DeviceStateProvider2,
    private val settingsManager: SettingsManager,
    private val logger: InternalLogger,
    private val contextProvider: DependencyProvider,
) : UiTraceController {

    /**
     * Non-null only while native automatic callbacks are attached; checked so they are never added
     * twice.
     */
    private var activeCallbacks: ActivityCallbacks? = null
    /**
     * Non-null only while the cross-platform handler is attached; while null, onUiTraceStarted and
     * onUiTraceEnded drop their events.
     */
    private var activeCpHandler: CrossPlatformUiTraceHandler? = null

    override fun initializeAsync() {
        // Calling initialize directly does the same work on the calling thread.
        executor.execute { initialize() }
    }

    override fun initialize() {
        // A failure while attaching custom callbacks skips the automatic registration below,
        // because both steps share one runCatching.
        runCatching {
            if (isCustomUiTraceEnabled()) {
                customUiTracesHandlerActivityCallbacksProvider.invoke<ActivityCallbacks?>()
                    ?.let(::attachCallbacks)
            }

            if (configurationProvider.isUiTraceEnabled()) {
                registerActiveCallbacks()
            }
        }.onFailure { ApmLogUtils.logError(logger, ERROR_INITIALIZING, it) }
    }

    override fun onFeatureStateChanged() {
        executor.execute {
            runCatching {
                // Automatic callbacks are updated first, then custom callbacks are attached or
                // detached to match the current configuration.
                updateFeatureState()
                attachCustomCallbacks()
            }.onFailure { ApmLogUtils.logError(logger, ERROR_FEATURE_STATE_CHANGED, it) }
        }
    }

    override fun endAllUiTraces() {
        // Taken on the calling thread before queuing, so executor delay does not move the recorded
        // end time.
        val captureTime = getCaptureTime()

        executor.execute {
            runCatching {
                // With no current activity, no trace is ended.
                internalTrackingDelegate.getCurrentActivity()?.let { activity ->
                    repo.endAll(
                        UiTraceHelper.createEndParams(
                            activity,
                            deviceStateProvider,
                            captureTime,
                        ),
                    )
                }
            }.onFailure {
                ApmLogUtils.logError(logger, ERROR_ENDING_ALL_UI_TRACES, it)
            }
        }
    }

    override fun onUiTraceStarted(
        screenName: String,
        timestampMicros: Long,
        startTimeMicros: Long,
    ) {
        activeCpHandler?.postScreenChanged(
            screenName,
            timestampMicros,
            startTimeMicros,
        )
    }

    override fun onUiTraceEnded(
        screenName: String,
        timestampMicros: Long,
        startTimeMicros: Long,
    ) {
        activeCpHandler?.handleScreenChanged(
            screenName,
            timestampMicros,
            startTimeMicros,
        )
    }

    private fun getCaptureTime(): Long {
        val capture = EventTimeMetricCapture()

        return when {
            // Native apps use getMicroTime; every other platform uses getTimeStampMicro.
            isNativeApp() -> capture.getMicroTime()
            else -> capture.getTimeStampMicro()
        }
    }

    // platform 2 is served by the native automatic UI trace handler
    private fun isNativeApp(): Boolean {
        // The context is fetched from the provider on every call.
        return settingsManager.getEarlyCurrentPlatform(contextProvider.invoke<Context>()) == 2
    }

    private fun isCustomUiTraceEnabled(): Boolean {
        return isNativeApp() &&
            configurationProvider.isCustomUiTraceEnabled()
    }

    /**
     * Registers the relevant [ActivityCallbacks] depending on the feature and app type.
     */
    private fun updateFeatureState() {
        when {
            // Enabled: register automatic callbacks, which does nothing if they are already
            // attached, then flush the repo unless UI hangs are enabled. Disabled: detach
            // everything and clear the repo.
            configurationProvider.isUiTraceEnabled() -> {
                registerActiveCallbacks()
                flushUiTraceRepo()
            }
            else -> {
                resetAll()
            }
        }
    }

    private fun registerActiveCallbacks() {
        when {
            isNativeApp() -> initNativeCallbacks()
            else -> initCpHandler()
        }
    }

    /**
     * Yields null and skips the flush when UI hangs are enabled.
     */
    private fun flushUiTraceRepo() = repo
        .takeUnless { configurationProvider.isUiHangsEnabled() }
        ?.flush()

    private fun resetAll() {
        detachActiveCallbacks()
        detachCpHandler()
        repo.clear()
    }

    private fun attachCustomCallbacks() = customUiTracesHandlerActivityCallbacksProvider
        .invoke<ActivityCallbacks?>()
        ?.let {
            // Attaching runs onRegistered and adding; detaching runs onUnregistered and removal.
            if (isCustomUiTraceEnabled()) attachCallbacks(it) else detachCallbacks(it)
        }

    private fun initNativeCallbacks() {
        // Attaches only when no native set is tracked; later calls do nothing until
        // detachActiveCallbacks clears the field.
        activeCallbacks ?: run {
            activeCallbacks = attachCallbacks(nativeAutomaticUiTraceHandlerProvider.invoke())
        }
    }

    private fun detachActiveCallbacks() {
        activeCallbacks?.let { detachCallbacks(it) }
        activeCallbacks = null
    }

    private fun initCpHandler() {
        activeCpHandler ?: run {
            cpAutomaticUiTraceHandlerProvider.invoke<CrossPlatformUiTraceHandler>().let {
                attachCallbacks(it)
                // Stored only after attaching, so a failure inside attachCallbacks leaves the
                // field null and a later call retries.
                activeCpHandler = it
            }
        }
    }

    private fun detachCpHandler() {
        activeCpHandler?.let { detachCallbacks(it) }

        activeCpHandler = null
    }

    /**
     * onRegistered runs before the set joins the composite, and the same instance is returned so
     * callers can keep it.
     */
    private fun attachCallbacks(callbacks: ActivityCallbacks) = callbacks.also { current ->
        current.onRegistered()
        compositeApmUiTraceActivityCallbacks.add(current)
    }

    /**
     * onUnregistered runs before the set leaves the composite.
     */
    private fun detachCallbacks(callbacks: ActivityCallbacks) = callbacks.also { current ->
        current.onUnregistered()
        compositeApmUiTraceActivityCallbacks.remove(current)
    }

    private companion object {
        const val ERROR_INITIALIZING = "Error while initializing Ui traces feature"
        const val ERROR_FEATURE_STATE_CHANGED = "Error while handling UiTrace feature state changed"
        const val ERROR_ENDING_ALL_UI_TRACES = "An error occurred while ending all UiTraces"
    }
}
