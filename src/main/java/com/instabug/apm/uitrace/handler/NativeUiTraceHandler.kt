/*
 * Records UI traces for native Android activities from lifecycle callbacks and keys each activity
 * instance in UiTraceRepo by its name plus its hash code. Pre-create and create mark that key with
 * the uiTraceId, resume adds a trace built from device state and the activity's title, and pause
 * ends the trace under the same key. Each lifecycle and session callback runs on the executor
 * inside tryCatching and checks tracing eligibility again. A new session clears the repo's traces
 * for its id while tracing is enabled. The class holds no mutable state of its own, so all trace
 * state lives in the repo.
 */
package com.instabug.apm.uitrace.handler

import android.app.Activity
import android.os.Bundle
import com.instabug.apm.configuration.ApmConfigurationProvider
import com.instabug.apm.handler.session.SessionObserver
import com.instabug.apm.handler.session.SessionObserverUtils
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.uitrace.activitycallbacks.ActivityCallbacks
import com.instabug.apm.uitrace.model.UiTraceInitParams
import com.instabug.apm.uitrace.repo.UiTraceRepo
import com.instabug.apm.uitrace.util.ActivityNames
import com.instabug.apm.uitrace.util.UiTraceHelper
import com.instabug.apm.util.device.DeviceStateProvider2
import com.instabug.apm.util.tryCatching
import com.instabug.apm.util.view.isInvalidActivity
import com.instabug.library.model.common.Session
import java.util.concurrent.Executor

internal class NativeUiTraceHandler(
    private val executor: Executor,
    private val repo: UiTraceRepo,
    private val configurationProvider: ApmConfigurationProvider,
    private val logger: InternalLogger,
    private val deviceStateProvider: DeviceStateProvider2,
) : ActivityCallbacks, SessionObserver {

    /**
     * Both conditions are evaluated afresh on every callback; an activity passes only if
     * isInvalidActivity does not reject it and UI tracing is enabled.
     */
    private fun isTraceable(activity: Activity): Boolean {
        return !isInvalidActivity(activity) &&
                configurationProvider.isUiTraceEnabled
    }

    /**
     * This key is shared by all four lifecycle callbacks for one activity instance. For example,
     * two instances of the same activity with hash codes 101 and 202 get keys ending in -101 and
     * -202, so their traces stay separate. Matching a resume with its pause relies on hashCode
     * returning the same value both times.
     */
    private fun buildTraceName(activity: Activity): String {
        return "${ActivityNames.getActivityName(activity)}-${activity.hashCode()}"
    }

    /**
     * uiTraceId and both time metric values are passed in as given, and the title falls back to an
     * empty string when the activity has none.
     */
    private fun buildTraceModel(
        uiTraceId: Long,
        timeMetric: EventTimeMetricCapture,
        activity: Activity
    ) = UiTraceInitParams(
        uiTraceId,
        timeMetric.timeStampMicro,
        timeMetric.microTime,
        deviceStateProvider.getBatteryLevel(activity),
        deviceStateProvider.isPowerSaveModeEnabled(activity),
        deviceStateProvider.getScreenOrientation(activity),
        ActivityNames.getActivityName(activity),
        activity.title?.toString() ?: "",
        false
    )

    // ---------------------
    // event receivers
    // ---------------------

    private fun handleNewSession(runningSession: Session) {
        val message = "error while handling native ui traces on new session start"
        tryCatching(logger, message) {
            if (configurationProvider.isUiTraceEnabled) {
                // As in the cross-platform handler, traces for the running session's id are
                // cleared only while tracing is enabled.
                repo.clearTracesForSession(runningSession.id)
            }
        }
    }


    // ---------------------
    // UiTraces lifecycle
    // ---------------------
    override fun onActivityPreCreated(
        activity: Activity,
        savedInstanceState: Bundle?,
        timeMetric: EventTimeMetricCapture,
        uiTraceId: Long
    ) = executor.execute {
        val message = "$ERROR_MESSAGE for ${ActivityNames.getActivityName(activity)} at onActivityPreCreated"
        tryCatching(logger, message) {
            if (isTraceable(activity)) {
                // Pre-create only marks the key with uiTraceId; the trace itself is added later,
                // on resume.
                repo.markPreCreated(buildTraceName(activity), uiTraceId)
            }
        }
    }

    override fun onActivityCreated(
        activity: Activity,
        savedInstanceState: Bundle?,
        timeMetric: EventTimeMetricCapture,
        uiTraceId: Long
    ) = executor.execute {
        val message = "$ERROR_MESSAGE for ${ActivityNames.getActivityName(activity)} at onActivityCreated"
        tryCatching(logger, message) {
            if (isTraceable(activity)) {
                repo.markCreated(buildTraceName(activity), uiTraceId)
            }
        }
    }

    override fun onActivityResumed(
        activity: Activity,
        timeMetric: EventTimeMetricCapture,
        uiTraceId: Long
    ) = executor.execute {
        val message = "$ERROR_MESSAGE for ${ActivityNames.getActivityName(activity)} at onActivityResumed"
        tryCatching(logger, message) {
            if (isTraceable(activity)) {
                // Every resume of a traceable activity adds a trace under the instance key, so an
                // activity that resumes again after a pause gets a new trace under the same key.
                repo.addTrace(
                    buildTraceName(activity),
                    buildTraceModel(uiTraceId, timeMetric, activity)
                )
                UiTraceHelper.logTraceStart(logger, ActivityNames.getActivityName(activity))
            }
        }
    }

    override fun onActivityPaused(activity: Activity, timeMetric: EventTimeMetricCapture) =
        executor.execute {
            val message = "$ERROR_MESSAGE for ${ActivityNames.getActivityName(activity)} at onActivityPaused"
            tryCatching(logger, message) {
                if (isTraceable(activity)) {
                    // The end model is built with timeMetric.microTime, and a null result from
                    // endTrace skips the finish log.
                    repo.endTrace(
                        buildTraceName(activity),
                        UiTraceHelper.createTraceModel(activity, deviceStateProvider, timeMetric.microTime)
                    )?.also {
                        UiTraceHelper.logTraceFinished(
                            logger,
                            ActivityNames.getActivityName(activity),
                            it
                        )
                    }
                }
            }
        }

    // ---------------------
    // lifecycle callbacks
    // ---------------------
    override fun onNewSessionStarted(runningSession: Session, previousSession: Session?) {
        executor.execute { handleNewSession(runningSession) }
    }

    override fun register() {
        // onNewSessionStarted is delivered only after this registration, and any failure during it
        // is handed to tryCatching with the logger.
        tryCatching(logger, "error while registering native ui trace handler as SessionObserver") {
            SessionObserverUtils.register(observer = this)
        }
    }

    override fun unregister() {
        tryCatching(logger, "error while unregistering native ui trace handler as SessionObserver") {
            SessionObserverUtils.unregister(observer = this)
        }
    }

    companion object {
        private const val ERROR_MESSAGE = "error while handling ui trace"
    }
}
