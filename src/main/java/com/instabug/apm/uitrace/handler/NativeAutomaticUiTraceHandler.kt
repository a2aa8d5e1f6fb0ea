package com.instabug.apm.uitrace.handler

import android.app.Activity
import android.os.Build
import android.os.Bundle
import androidx.annotation.RequiresApi
import com.instabug.apm.configuration.APMConfigurationProvider
import com.instabug.apm.handler.session.APMSessionObserver
import com.instabug.apm.handler.session.SessionObserverHandler
import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.uitrace.activitycallbacks.APMUiTraceActivityCallbacks
import com.instabug.apm.uitrace.model.UiTraceInitParams
import com.instabug.apm.uitrace.repo.UiTracesRepo
import com.instabug.apm.uitrace.util.screenName
import com.instabug.apm.uitrace.util.getUiTraceEndParams
import com.instabug.apm.uitrace.util.logAutomaticUiTraceSuccessfullyEnded
import com.instabug.apm.uitrace.util.logAutomaticUiTraceSuccessfullyStarted
import com.instabug.apm.util.reportAndLogError
import com.instabug.apm.util.device.APMDeviceStateProvider
import com.instabug.apm.util.view.InstabugViews
import com.instabug.library.model.common.Session
import java.util.concurrent.Executor

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
internal class NativeAutomaticUiTraceHandler(
    private val executor: Executor,
    private val repo: UiTracesRepo,
    private val configurationProvider: APMConfigurationProvider,
    private val logger: Logger,
    private val deviceStateProvider: APMDeviceStateProvider
) : APMUiTraceActivityCallbacks, APMSessionObserver {

    /**
     * true if the activity is not an Instabug activity and ui traces are enabled
     */
    private val Activity.isValidToHandleUiTrace
        get() = !InstabugViews.isInstabugActivity(this) && configurationProvider.isUiTraceEnabled

    /**
     * returns unique ID for an activity runtime trace
     */
    private fun Activity.getRuntimeTraceId(): String {
        // Screen name plus identity hash keeps two live instances of the same activity class
        // apart, so each instance gets its own repo entry; every lifecycle callback must build the
        // key this same way.
        return "${screenName}-${hashCode()}"
    }

    /**
     * constructs the params needed when starting a ui trace
     * @param uiTraceId
     * @param timeMetric
     * @param activity
     */
    private fun getUiTraceInitParams(
        uiTraceId: Long,
        timeMetric: EventTimeMetricCapture,
        activity: Activity
    ): UiTraceInitParams {
        return UiTraceInitParams(
            traceId = uiTraceId,
            timeStampMicros = timeMetric.timeStampMicro,
            startTimeMicro = timeMetric.microTime,
            batteryLevel = deviceStateProvider.getBatteryLevel(activity),
            isPowerSaveModeEnabled = deviceStateProvider.isPowerSaveModeEnabled(activity),
            screenOrientation = deviceStateProvider.getScreenOrientation(activity),
            name = activity.screenName,
            screenTitle = activity.title?.toString() ?: "",
            isUserDefined = false
        )
    }

    /**
     * called when provided activity pre-created event is triggered
     * @param activity,the activity instance
     * @param savedInstanceState, bundle
     * @param timeMetric, a class holding all events time related properties
     */
    override fun onActivityPreCreated(
        activity: Activity,
        savedInstanceState: Bundle?,
        timeMetric: EventTimeMetricCapture,
        uiTraceId: Long
    ) {
        // Callbacks are queued on the executor so repo work stays off the caller's thread; their
        // order of effect depends on the executor running tasks in submission order.
        executor.execute {
            // The message is built before runCatching so a failure still names the screen it came
            // from.
            val errorMessage = "error while handling ui trace for ${activity.screenName} at onActivityPreCreated"
            runCatching {
                // Instabug's own activities and disabled ui traces are skipped here and in every
                // other callback, so no repo entry is made for them.
                if (!activity.isValidToHandleUiTrace) return@runCatching

                // The trace is keyed by the runtime id, and the passed uiTraceId becomes its trace
                // id.
                repo.create(
                    runtimeTraceId = activity.getRuntimeTraceId(),
                    traceId = uiTraceId
                )
            }.onFailure {
                logger.reportAndLogError(errorMessage, it)
            }
        }
    }

    /**
     * called when provided activity created event is triggered
     * @param activity,the activity instance
     * @param savedInstanceState, bundle
     * @param timeMetric, a class holding all events time related properties
     */
    override fun onActivityCreated(
        activity: Activity,
        savedInstanceState: Bundle?,
        timeMetric: EventTimeMetricCapture,
        uiTraceId: Long
    ) {
        executor.execute {
            val errorMessage = "error while handling ui trace for ${activity.screenName} at onActivityCreated"
            runCatching {
                if (!activity.isValidToHandleUiTrace) return@runCatching

                // The get-or-create form covers the case where pre-created did not fire or was
                // skipped, so created still finds or makes the entry.
                repo.getOrCreateInitialUiTrace(
                    runtimeTraceId = activity.getRuntimeTraceId(),
                    traceId = uiTraceId
                )
            }.onFailure {
                logger.reportAndLogError(errorMessage, it)
            }
        }
    }

    /**
     * called when provided activity resumed event is triggered
     * @param activity,the activity instance
     * @param timeMetric, a class holding all events time related properties
     */
    override fun onActivityResumed(
        activity: Activity,
        timeMetric: EventTimeMetricCapture,
        uiTraceId: Long
    ) {
        executor.execute {
            val errorMessage = "error while handling ui trace for ${activity.screenName} at onActivityResumed"
            runCatching {
                if (!activity.isValidToHandleUiTrace) return@runCatching
                // Start params capture battery, power save mode and orientation at resume time, so
                // they reflect the state when the screen became visible.
                val uiTraceInitParams =
                    getUiTraceInitParams(
                        uiTraceId = uiTraceId,
                        timeMetric = timeMetric,
                        activity = activity
                    )
                // Starting happens on every resume, so an activity that pauses and resumes again
                // gets a fresh start for the same runtime id.
                repo.start(
                    runtimeTraceId = activity.getRuntimeTraceId(),
                    initModel = uiTraceInitParams
                )
                // The success log follows start, so it is skipped if start throws.
                logger.logAutomaticUiTraceSuccessfullyStarted(activity.screenName)
            }.onFailure {
                logger.reportAndLogError(errorMessage, it)
            }
        }
    }

    /**
     * called when provided activity paused event is triggered
     * @param activity,the activity instance
     * @param timeMetric, a class holding all events time related properties
     */
    override fun onActivityPaused(
        activity: Activity,
        timeMetric: EventTimeMetricCapture
    ) {
        executor.execute {
            val errorMessage = "error while handling ui trace for ${activity.screenName} at onActivityPaused"
            runCatching {
                if (!activity.isValidToHandleUiTrace) return@runCatching
                // End time uses microTime, matching startTimeMicro from resume, so both ends are
                // on the same clock.
                val uiTraceCacheModel =
                    repo.end(
                        activity.getRuntimeTraceId(),
                        activity.getUiTraceEndParams(
                            elapsedTimeMicro = timeMetric.microTime,
                            deviceStateProvider = deviceStateProvider
                        )
                    )
                // A null result means the repo had nothing to end for this id, and nothing is
                // logged as ended.
                uiTraceCacheModel?.let {
                    logger.logAutomaticUiTraceSuccessfullyEnded(activity.screenName, it)
                }
            }.onFailure {
                logger.reportAndLogError(errorMessage, it)
            }
        }
    }


    /**
     * called when new session starts
     * @param runningSession, the new running Session instance
     * @param lastSession, the last Session instance
     */
    override fun onNewSessionStarted(runningSession: Session, lastSession: Session?) {
        // The session id is handed over on the executor, so it reaches the repo in order with the
        // lifecycle work queued before it.
        executor.execute {
            val errorMessage = "error while handling native ui traces on new session start"
            runCatching {
                // This checks only the config flag, since there is no activity here to filter.
                if (!configurationProvider.isUiTraceEnabled) return@runCatching

                repo.setSessionIdAndSaveIfPossible(runningSession.id)
            }.onFailure { logger.reportAndLogError(errorMessage, it) }
        }
    }

    /**
     * registers a Session observer that listens for sessions
     */
    override fun observeAPMSessions() {
        val errorMessage = "error while registering native ui trace handler as SessionObserver"
        runCatching {
            // Registration failures are reported and swallowed so the caller carries on without
            // session updates.
            SessionObserverHandler.register(this)
        }.onFailure {
            logger.reportAndLogError(errorMessage, it)
        }
    }

    /**
     * stops the Session observer that listens for sessions
     */
    override fun stopObservingAPMSessions() {
        val errorMessage = "error while unregistering native ui trace handler as SessionObserver"
        runCatching {
            // Unregister uses this same instance, matching what observeAPMSessions registered.
            SessionObserverHandler.unregister(this)
        }.onFailure {
            logger.reportAndLogError(errorMessage, it)
        }
    }
}
