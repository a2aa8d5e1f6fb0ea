/*
 * Opens and closes automatic UI traces for screen changes reported by name, and ends the open
 * trace when an activity pauses. The public entry points hand their work to the executor, and that
 * work reads or writes currentScreenName, the only state kept between calls. On a screen change
 * the trace of the stored screen is ended before one is started for the new name, with both steps
 * stamped with the same time. observeAPMSessions and stopObservingAPMSessions add and remove this
 * object with SessionObserverHandler. onNewSessionStarted passes the new session id to the
 * repository when UI tracing is enabled.
 */
package com.instabug.apm.uitrace.handler

import android.app.Activity
import android.os.Build
import androidx.annotation.RequiresApi
import com.instabug.apm.configuration.APMConfigurationProvider
import com.instabug.apm.handler.session.APMSessionObserver
import com.instabug.apm.handler.session.SessionObserverHandler
import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.uitrace.activitycallbacks.APMUiTraceActivityCallbacks
import com.instabug.apm.uitrace.model.UiTraceInitParams
import com.instabug.apm.uitrace.repo.UiTracesRepo
import com.instabug.apm.uitrace.util.logAutomaticUiTraceSuccessfullyEnded
import com.instabug.apm.uitrace.util.logAutomaticUiTraceSuccessfullyStarted
import com.instabug.apm.uitrace.util.getUiTraceEndParams
import com.instabug.apm.util.reportAndLogError
import com.instabug.apm.util.device.APMDeviceStateProvider
import com.instabug.apm.util.view.InstabugViews
import com.instabug.library.model.common.Session
import com.instabug.library.tracking.InstabugInternalTrackingDelegate
import java.util.concurrent.Executor

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
internal class CPAutomaticUiTracesHandlerImpl(
    private val internalTrackingDelegate: InstabugInternalTrackingDelegate,
    private val executor: Executor,
    private val configurationProvider: APMConfigurationProvider,
    private val repo: UiTracesRepo,
    private val logger: Logger,
    private val deviceStateProvider: APMDeviceStateProvider,
) : APMUiTraceActivityCallbacks, APMSessionObserver {

    /**
     * Name of the last accepted screen; while blank, the next accepted change only starts a trace
     * and ends nothing.
     */
    private var currentScreenName = ""

    fun onScreenChanged(
        screenName: String?,
        timeStampMicro: Long,
        uiTraceId: Long
    ) {
        // Defers to the same executor used by pause and session handling.
        executor.execute {
            onScreenChangedSync(screenName, timeStampMicro, uiTraceId)
        }
    }

    /**
     * Handles a screen change on the calling thread.
     * */
    fun onScreenChangedSync(
        screenName: String?,
        timeStampMicro: Long,
        uiTraceId: Long
    ) {
        // Failures are reported and logged, never thrown; an exception before the assignment below
        // leaves the stored name unchanged.
        runCatching {
            // Null or blank names, or UI tracing being disabled, skip everything, including the
            // update of the stored name.
            screenName?.takeIf(::canHandleUiTrace)?.also {
                // Example: a first change to "Home" only starts a trace, and a later change to
                // "Cart" ends "Home" and starts "Cart".
                if (currentScreenName.isBlank()) {
                    startUiTraceIfPossible(screenName, timeStampMicro, uiTraceId)
                } else {
                    handleScreenChanged(screenName, timeStampMicro, uiTraceId)
                }
                // The name is stored even when no trace was started because the activity was null
                // or belongs to Instabug.
                currentScreenName = screenName
            }
        }.onFailure {
            reportAndLogError(logger, "Error while handling cp screen changed while starting ui trace for $screenName", it)
        }
    }

    private fun canHandleUiTrace(screenName: String): Boolean {
        return !screenName.isBlank() && configurationProvider.isUiTraceEnabled()
    }

    private fun handleScreenChanged(screenName: String, timestampMicro: Long, uiTraceId: Long) {
        // Ending runs first and uses currentScreenName, which still holds the previous screen, so
        // the old trace's end time equals the new trace's start time.
        endUiTraceIfPossible(timestampMicro)
        startUiTraceIfPossible(screenName, timestampMicro, uiTraceId)
    }

    private fun endUiTraceIfPossible(elapsedTime: Long) {
        // A null activity is logged and skipped, while Instabug's own activities are skipped
        // without logging.
        internalTrackingDelegate.currentActivity
            .also { if (it == null) logger.d("Can not stop tracing the current screen because Activity is null") }
            ?.takeIf { InstabugViews.isInstabugActivity(it).not() }
            ?.let {
                endUiTrace(currentScreenName, it, elapsedTime)
            }
    }

    /**
     * Returns null when no trace was started, and Unit otherwise.
     */
    private fun startUiTraceIfPossible(screenName: String, timeStampMicros: Long, uiTraceId: Long): Unit? =
        internalTrackingDelegate.currentActivity
            .also { if (it == null) logger.d("Can not trace the current screen because Activity is null") }
            ?.takeIf { InstabugViews.isInstabugActivity(it).not() }
            ?.let {
                val uiTraceInitParams = getUiTraceInitParams(uiTraceId, timeStampMicros, it, screenName)
                repo.start(screenName, uiTraceInitParams)
                logger.logAutomaticUiTraceSuccessfullyStarted(screenName)
            }

    private fun getUiTraceInitParams(uiTraceId: Long, timeStampMicros: Long, activity: Activity, screenName: String): UiTraceInitParams {
        // Both start fields take the same microsecond value, and the screen title equals the
        // screen name, because a trace opened here always covers one whole screen.
        return UiTraceInitParams(
            traceId = uiTraceId,
            timeStampMicros = timeStampMicros,
            startTimeMicro = timeStampMicros,
            batteryLevel = deviceStateProvider.getBatteryLevel(activity),
            isPowerSaveModeEnabled = deviceStateProvider.isPowerSaveModeEnabled(activity),
            screenOrientation = deviceStateProvider.getScreenOrientation(activity),
            name = screenName,
            screenTitle = screenName,
            isUserDefined = false,
        )
    }

    /**
     * The repository's result is nullable, and success is logged only when it is non-null.
     */
    private fun endUiTrace(screenName: String, activity: Activity, elapsedTimeMicro: Long) {
        repo.end(screenName, activity.getUiTraceEndParams(deviceStateProvider, elapsedTimeMicro))?.apply {
            logger.logAutomaticUiTraceSuccessfullyEnded(screenName, this)
        }
    }

    override fun observeAPMSessions() {
        runCatching {
            SessionObserverHandler.register(this)
        }.onFailure {
            reportAndLogError(logger, "error while registering cp ui trace handler as SessionObserver", it)
        }
    }

    override fun stopObservingAPMSessions() {
        runCatching {
            SessionObserverHandler.unregister(this)
        }.onFailure {
            reportAndLogError(logger, "error while unregistering cp ui trace handler as SessionObserver", it)
        }
    }

    override fun onActivityPaused(activity: Activity, timeMetric: EventTimeMetricCapture) {
        executor.execute {
            // The message is built before the try, so it names the screen stored when the task
            // began.
            val errorMessage = "error while handling cp ui trace $currentScreenName at onActivityPaused"
            runCatching {
                // The stored name is checked again against the current configuration, so turning
                // UI tracing off also stops traces from ending here.
                currentScreenName.takeIf { canHandleUiTrace(it) }?.also { screenName ->
                    activity.takeIf { InstabugViews.isInstabugActivity(it).not() }?.let {
                        endUiTrace(screenName, activity, timeMetric.timeStampMicro)
                    }
                }
            }.onFailure {
                reportAndLogError(logger, errorMessage, it)
            }
        }
    }

    override fun onNewSessionStarted(runningSession: Session, lastSession: Session?) {
        executor.execute {
            runCatching {
                if (configurationProvider.isUiTraceEnabled()) {
                    // The session id goes to the repository only while UI tracing is enabled.
                    repo.setSessionIdAndSaveIfPossible(runningSession.id)
                }
            }.onFailure {
                reportAndLogError(logger, "error while handling cp ui traces on new session start", it)
            }
        }
    }
}
