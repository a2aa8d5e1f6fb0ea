/*
 * Keeps UI trace activity-callback handlers added to or removed from a shared composite callback
 * so they match the current configuration. Native apps get the native automatic handler; other
 * platforms get the cross-platform handler, which also receives screen changes. The custom handler
 * is added only for native apps with the UI hangs feature enabled. The nullable handler fields
 * record what is currently registered, so repeated state changes do not add a handler twice.
 * Public entry points queue their work on the executor and report failures through the logger,
 * except the Sync variants, which run on the caller's thread.
 */
package com.instabug.apm.uitrace.manager

import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import com.instabug.apm.configuration.APMConfigurationProvider
import com.instabug.apm.di.Provider
import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.uitrace.activitycallbacks.APMUiTraceActivityCallbacks
import com.instabug.apm.uitrace.activitycallbacks.CompositeApmUiTraceActivityCallbacks
import com.instabug.apm.uitrace.handler.CPAutomaticUiTracesHandlerImpl
import com.instabug.apm.uitrace.repo.UiTracesRepo
import com.instabug.apm.uitrace.util.getUiTraceEndParams
import com.instabug.apm.util.reportAndLogError
import com.instabug.apm.util.device.APMDeviceStateProvider
import com.instabug.library.settings.SettingsManager
import com.instabug.library.tracking.InstabugInternalTrackingDelegate
import java.util.concurrent.Executor

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
internal class UiTracesManagerImpl(
    private val compositeApmUiTraceActivityCallbacks: CompositeApmUiTraceActivityCallbacks,
    private val nativeAutomaticUiTraceHandlerProvider: Provider<APMUiTraceActivityCallbacks>,
    private val cpAutomaticUiTraceHandlerProvider: Provider<CPAutomaticUiTracesHandlerImpl>,
    private val customUiTracesHandlerActivityCallbacksProvider: Provider<APMUiTraceActivityCallbacks?>,
    private val configurationProvider: APMConfigurationProvider,
    private val executor: Executor,
    private val repo: UiTracesRepo,
    private val internalTrackingDelegate: InstabugInternalTrackingDelegate,
    private val deviceStateProvider: APMDeviceStateProvider,
    private val settingsManager: SettingsManager,
    private val logger: Logger,
    private val contextProvider: Provider<Context?>
) : UiTracesManager {
    /**
     * Non-null exactly while this handler is registered; it prevents double registration and tells
     * unregister what to stop.
     */
    private var nativeAutomaticUiTraceHandler: APMUiTraceActivityCallbacks? = null
    private var cpAutomaticUiTraceHandler: CPAutomaticUiTracesHandlerImpl? = null

    // platform value 2 denotes a native app
    private val isNativeApp
        get() = settingsManager.getEarlyCurrentPlatform(contextProvider.invoke()) == 2

    /**
     * Both conditions must hold: on a non-native platform, or with UI hangs off, custom traces are
     * stopped.
     */
    private val canCaptureCustomUiTraces: Boolean
        get() = isNativeApp && configurationProvider.isUiHangsFeatureEnabled

    /**
     * When enabled, registers the handler for the platform and, if auto UI hangs are off, drops
     * stored hangs. When disabled, unregisters both handlers and wipes the repo.
     */
    private fun onAutomaticUiTracesStateChanged() {
        if (configurationProvider.isUiTraceEnabled) {
            startAutomaticUiTraces()
            clearUiHangsIfNotEnabled()
        } else {
            stopAutomaticUiTraces()
        }
    }

    private fun startAutomaticUiTraces() {
        if (isNativeApp) {
            registerNativeAutomaticUiTraceHandler()
        } else {
            registerCPAutomaticUiTraceHandler()
        }
    }

    /**
     * takeIf yields null when auto UI hangs are enabled, so clearUiHangs is skipped in that case.
     */
    private fun clearUiHangsIfNotEnabled() = this
        .takeIf { !configurationProvider.isAutoUiHangsEnabled }
        ?.repo
        ?.clearUiHangs()

    /**
     * Each unregister is a no-op when its field is already null, so calling this twice is
     * harmless.
     */
    private fun stopAutomaticUiTraces() {
        unregisterNativeAutomaticUiTraceHandler()
        unregisterCPAutomaticUiTraceHandler()
        repo.clearAll()
    }

    /**
     * Does nothing when the provider returns null; otherwise starts or stops the handler according
     * to the combined flag.
     */
    private fun onCustomUiTraceStateChanged() =
        customUiTracesHandlerActivityCallbacksProvider.invoke()?.let {
            if (canCaptureCustomUiTraces) {
                start(it)
            } else {
                stop(it)
            }
        }

    //register handler if not already registered
    private fun registerNativeAutomaticUiTraceHandler() {
        if (nativeAutomaticUiTraceHandler == null) {
            nativeAutomaticUiTraceHandler = start(nativeAutomaticUiTraceHandlerProvider.invoke())
        }
    }

    private fun unregisterNativeAutomaticUiTraceHandler() {
        nativeAutomaticUiTraceHandler?.let(::stop)
        nativeAutomaticUiTraceHandler = null
    }

    private fun registerCPAutomaticUiTraceHandler() {
        if (cpAutomaticUiTraceHandler == null) {
            // also returns the provided handler itself, so the field holds the exact instance that
            // was added.
            cpAutomaticUiTraceHandler = cpAutomaticUiTraceHandlerProvider().also(::start)
        }
    }

    private fun unregisterCPAutomaticUiTraceHandler() {
        cpAutomaticUiTraceHandler?.let(::stop)
        cpAutomaticUiTraceHandler = null
    }

    /**
     * Returns the same handler so callers can store the registered instance in a field.
     */
    private fun start(handler: APMUiTraceActivityCallbacks) = handler.apply {
        observeAPMSessions()
        compositeApmUiTraceActivityCallbacks.add(this)
    }

    /**
     * Mirror of start: stops session observation first, then removes the handler from the
     * composite.
     */
    private fun stop(handler: APMUiTraceActivityCallbacks) = handler.apply {
        stopObservingAPMSessions()
        compositeApmUiTraceActivityCallbacks.remove(this)
    }

    /**
     * Read at call time from a fresh capture: native apps use microTime, other platforms use
     * timeStampMicro.
     */
    private val endTimeInMicros: Long
        get() {
            val eventTimeMetricCapture = EventTimeMetricCapture()
            return if (isNativeApp) {
                eventTimeMetricCapture.microTime
            } else {
                eventTimeMetricCapture.timeStampMicro
            }
        }

    override fun onStateChanged() {
        // The automatic step runs before the custom step in one runCatching, so a failure in the
        // first skips the second.
        executor.execute {
            runCatching {
                onAutomaticUiTracesStateChanged()
                onCustomUiTraceStateChanged()
            }.onFailure {
                logger.reportAndLogError("Error while handling UiTrace feature state changed", it)
            }
        }
    }

    override fun start() {
        executor.execute {
            startSynchronous()
        }
    }

    /**
     * Only adds handlers and never stops or clears, unlike onStateChanged; start queues this same
     * work on the executor.
     */
    override fun startSynchronous() {
        runCatching {

            if (canCaptureCustomUiTraces) {
                customUiTracesHandlerActivityCallbacksProvider.invoke().let {
                    if (it != null) {
                        start(it)
                    }
                }
            }

            if (configurationProvider.isUiTraceEnabled) startAutomaticUiTraces()

        }.onFailure {
            logger.reportAndLogError("Error while initializing Ui traces feature", it)
        }
    }

    override fun endAll() {
        // Captured on the caller's thread before queuing, so executor delay does not push the end
        // time later.
        val endTime = endTimeInMicros
        executor.execute {
            runCatching {
                // If there is no current activity, no traces are ended.
                internalTrackingDelegate.currentActivity?.let {
                    repo.endAll(it.getUiTraceEndParams(deviceStateProvider, endTime))
                }
            }.onFailure {
                logger.reportAndLogError("An error occurred while ending all UiTraces", it)
            }
        }
    }

    /**
     * A no-op unless the cross-platform handler is registered, which needs a non-native app with
     * UI traces enabled.
     */
    override fun onScreenChanged(screenName: String?, timeStampMicro: Long, uiTraceId: Long) {
        cpAutomaticUiTraceHandler?.onScreenChanged(screenName, timeStampMicro, uiTraceId)
    }

    override fun onScreenChangedSync(screenName: String?, timeStampMicro: Long, uiTraceId: Long) {
        cpAutomaticUiTraceHandler?.onScreenChangedSync(screenName, timeStampMicro, uiTraceId)
    }

}
