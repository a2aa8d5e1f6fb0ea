/*
 * Tracks UI traces for screens that are reported by name through postScreenChanged or
 * runScreenChanged, not through Android lifecycle events, and keys each trace in UiTraceRepo by
 * that screen name. Each accepted screen change ends the trace of the screen held in currentScreen
 * at the new screen's start timestamp and then opens a new trace. The activity that
 * InstabugInternalTrackingDelegate reports as current supplies battery, power-save and orientation
 * state. An activity pause ends the current screen's trace, and a new session clears the repo's
 * traces for that session id. postScreenChanged and the lifecycle and session callbacks hand their
 * work to the executor and wrap it in tryCatching.
 */
package com.instabug.apm.uitrace.handler

import android.app.Activity
import com.instabug.apm.configuration.ApmConfigurationProvider
import com.instabug.apm.handler.session.SessionObserver
import com.instabug.apm.handler.session.SessionObserverUtils
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.uitrace.activitycallbacks.ActivityCallbacks
import com.instabug.apm.uitrace.model.UiTraceInitParams
import com.instabug.apm.uitrace.repo.UiTraceRepo
import com.instabug.apm.uitrace.util.UiTraceHelper
import com.instabug.apm.util.device.DeviceStateProvider2
import com.instabug.apm.util.tryCatching
import com.instabug.apm.util.view.isInvalidActivity
import com.instabug.library.model.common.Session
import com.instabug.library.tracking.InstabugInternalTrackingDelegate
import java.util.concurrent.Executor

internal class CrossPlatformUiTraceHandler(
    private val trackingDelegate: InstabugInternalTrackingDelegate,
    private val executor: Executor,
    private val configurationProvider: ApmConfigurationProvider,
    private val repo: UiTraceRepo,
    private val logger: InternalLogger,
    private val deviceStateProvider: DeviceStateProvider2,
) : ActivityCallbacks, SessionObserver {

    /**
     * Holds the last screen name that runScreenChanged accepted and stays empty until the first
     * traceable name arrives. It is set even when startTrace returned early for lack of a usable
     * activity, and a pause does not clear it. Tasks on the executor read and write it, and so
     * does runScreenChanged on its caller's thread.
     */
    private var currentScreen: String = ""

    /**
     * A screen is traced only if its name has a non-whitespace character and UI tracing is enabled
     * at the moment of the check; for example, " " fails, and "Home" passes while tracing is
     * enabled.
     */
    private fun isTraceable(screenName: String): Boolean {
        return screenName.isNotBlank() && configurationProvider.isUiTraceEnabled
    }

    // InstabugInternalTrackingDelegate#getCurrentActivity is used instead of an activity parameter
    private fun restartTrace(screenName: String, startTimeStamp: Long, startMicroTime: Long) {
        // The old trace is ended first so that its end and the new trace's start share one
        // timestamp; currentScreen still holds the old name here because runScreenChanged updates
        // it only afterwards.
        stopCurrentTrace(startTimeStamp)
        startTrace(screenName, startTimeStamp, startMicroTime)
    }

    // InstabugInternalTrackingDelegate#getCurrentActivity is used instead of an activity parameter
    private fun stopCurrentTrace(endTimeStamp: Long) {
        // When there is no current activity, a warning is logged and nothing is ended; an activity
        // that isInvalidActivity rejects also ends nothing, but without a log.
        val activity: Activity = (trackingDelegate.currentActivity
            ?: run {
                logger.warn("Can not stop tracing the current screen because Activity is null")
                null
            })
            ?.takeIf { !isInvalidActivity(it) }
            ?: return

        finishTrace(currentScreen, activity, endTimeStamp)
    }

    // InstabugInternalTrackingDelegate#getCurrentActivity is used instead of an activity parameter
    private fun startTrace(screenName: String, startTimeStamp: Long, startMicroTime: Long) {
        // This uses the same activity guard as stopCurrentTrace, so without a usable activity no
        // trace is added and no start is logged.
        val activity: Activity = (trackingDelegate.currentActivity
            ?: run {
                logger.warn("Can not trace the current screen because Activity is null")
                null
            })
            ?.takeIf { !isInvalidActivity(it) }
            ?: return

        // The trace is stored under the bare screen name, which is the key that finishTrace later
        // passes to repo.endTrace.
        repo.addTrace(
            screenName,
            buildTraceModel(startMicroTime, startTimeStamp, activity, screenName)
        )

        UiTraceHelper.logTraceStart(logger, screenName)
    }

    private fun buildTraceModel(
        startMicro: Long,
        startTime: Long,
        activity: Activity,
        activityName: String
    ): UiTraceInitParams {
        // Device state is read from the current activity when the trace starts; startTime fills
        // two positional slots and the screen name fills two others, followed by a false flag.
        val batteryLevel = deviceStateProvider.getBatteryLevel(activity)
        val powerSaveMode = deviceStateProvider.isPowerSaveModeEnabled(activity)
        val orientation = deviceStateProvider.getScreenOrientation(activity)

        return UiTraceInitParams(
            startMicro,
            startTime,
            startTime,
            batteryLevel,
            powerSaveMode,
            orientation,
            activityName,
            activityName,
            false
        )
    }

    private fun finishTrace(screenName: String, activity: Activity, endTimestamp: Long) {
        // repo.endTrace returns a nullable result, and the finish is logged only when that result
        // is non-null.
        repo.endTrace(
            screenName,
            UiTraceHelper.createTraceModel(activity, deviceStateProvider, endTimestamp)
        )?.also {
            UiTraceHelper.logTraceFinished(logger, screenName, it)
        }
    }

    // ---------------------
    // event receivers
    // ---------------------

    fun postScreenChanged(
        screenName: String?,
        startTimestamp: Long,
        startMicro: Long
    ) {
        // This only posts to the executor, so the change is applied later with the timestamps the
        // caller captured.
        executor.execute { runScreenChanged(screenName, startTimestamp, startMicro) }
    }

    private fun handleActivityPaused(
        activity: Activity,
        timeMetric: EventTimeMetricCapture
    ) {
        val message = "$ERROR_MESSAGE $currentScreen at onActivityPaused"
        tryCatching(logger, message) {

            // The name is read once from currentScreen, and the pause is ignored if that name is
            // blank or tracing is disabled.
            val screenName = currentScreen
                .takeIf { isTraceable(it) }
                ?: return@tryCatching

            // The paused activity, not the delegate's current one, supplies device state, and
            // timeMetric.timeStampMicro becomes the end timestamp.
            val activity = activity.takeIf { !isInvalidActivity(it) }
                ?: return@tryCatching

            finishTrace(screenName, activity, timeMetric.timeStampMicro)
        }
    }

    private fun handleNewSession(runningSession: Session) {
        val message = "error while handling cp ui traces on new session start"
        tryCatching(logger, message) {
            if (configurationProvider.isUiTraceEnabled) {
                // Traces for the new session's id are cleared only while UI tracing is enabled;
                // currentScreen is left unchanged.
                repo.clearTracesForSession(runningSession.id)
            }
        }
    }

    override fun register() {
        tryCatching(logger, "error while registering cp ui trace handler as SessionObserver") {
            // Session callbacks reach this handler only after it is registered through
            // SessionObserverUtils.
            SessionObserverUtils.register(observer = this)
        }
    }

    override fun unregister() {
        tryCatching(logger, "error while unregistering cp ui trace handler as SessionObserver") {
            SessionObserverUtils.unregister(observer = this)
        }
    }

    /**
     * This runs on the caller's thread, unlike postScreenChanged. A null, blank or untraceable
     * name returns early and leaves currentScreen unchanged. Example: with currentScreen empty,
     * "Home" starts a trace and becomes currentScreen; a later "Cart" ends the "Home" trace at
     * Cart's start timestamp, starts "Cart" and replaces currentScreen.
     */
    fun runScreenChanged(screenName: String?, startTimestamp: Long, startMicro: Long) {
        val message = "$ERROR_MESSAGE_CHANGE $screenName"
        tryCatching(logger, message) {
            val tracedScreenName = screenName?.takeIf { isTraceable(screenName) }
                ?: return@tryCatching

            // A blank currentScreen means no screen has been accepted yet, so there is no earlier
            // trace to end.
            if (currentScreen.isBlank()) {
                // there is no current trace started, start the current one
                startTrace(tracedScreenName, startTimestamp, startMicro)
            } else {
                // currentScreen is traced and new screen name isn't blank, restart the trace
                restartTrace(tracedScreenName, startTimestamp, startMicro)
            }

            currentScreen = tracedScreenName
        }
    }

    // ---------------------
    // lifecycle callbacks
    // ---------------------
    override fun onActivityPaused(
        activity: Activity,
        timeMetric: EventTimeMetricCapture
    ) {
        // Only the handoff runs on the calling thread; the activity reference and the captured
        // time metric are carried into the executor task.
        executor.execute { handleActivityPaused(activity, timeMetric) }
    }

    override fun onNewSessionStarted(runningSession: Session, previousSession: Session?) {
        // previousSession is ignored; only the running session's id is used.
        executor.execute { handleNewSession(runningSession) }
    }

    companion object {
        private const val ERROR_MESSAGE =
            "error while handling cp ui trace"
        private const val ERROR_MESSAGE_CHANGE =
            "Error while handling cp screen changed while starting ui trace for"
    }
}
