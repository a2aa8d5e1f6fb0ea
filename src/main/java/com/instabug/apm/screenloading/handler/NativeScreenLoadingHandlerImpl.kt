/*
 * Turns activity lifecycle callbacks into numbered screen loading stages, stored per screen name
 * in NativeScreenLoadingRepo, and lets callers end a screen's loading explicitly. Each callback
 * wraps the activity, its time capture and, for the two create callbacks, the UI trace id in a
 * small Runnable and hands it to the executor. That Runnable checks shouldTrack and then calls the
 * repo. Pre-create starts the screen, create starts it only if it isn't started yet, the callbacks
 * from pre-create through post-resume add stages 0 to 8, and pause ends the screen. Below API 29,
 * resume also posts a main-thread runnable that records an extra post-run stage, while
 * endScreenLoading calls the repo directly on the calling thread.
 */
package com.instabug.apm.screenloading.handler

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.os.Handler
import com.instabug.apm.configuration.APMConfigurationProvider
import com.instabug.apm.di.Provider
import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.screenloading.repo.NativeScreenLoadingRepo
import com.instabug.apm.uitrace.activitycallbacks.APMUiTraceActivityCallbacks
import com.instabug.apm.uitrace.util.screenName
import com.instabug.apm.util.reportAndLogError
import com.instabug.apm.util.view.InstabugViews
import com.instabug.library.BuildFieldsProvider
import java.util.concurrent.Executor

/**
 * Forwards each activity lifecycle callback to the executor as a task that records a numbered
 * stage in the screen loading repo. The callbacks do no repo work on the calling
 * thread, and each task checks on its own whether the activity is tracked.
 */
internal class NativeScreenLoadingHandlerImpl(
    private val executor: Executor,
    private val mainThreadHandlerProvider: Provider<Handler>,
    private val configurationProvider: APMConfigurationProvider,
    private val screenLoadingRepo: NativeScreenLoadingRepo,
    private val logger: Logger
) : APMUiTraceActivityCallbacks {

    /**
     * Checked when a task runs on the executor, not when the callback fires. Toggling the screen
     * loading flag in between therefore affects callbacks that are already queued. Instabug
     * activities are never tracked.
     */
    private fun shouldTrack(activity: Activity): Boolean {
        // The && short-circuits, so the configuration is read only for activities that are not
        // Instabug activities. If either check fails, only the current task's repo call is
        // dropped; tasks already queued or queued later check again on their own.
        return !InstabugViews.isInstabugActivity(activity) && configurationProvider.isAutoUiLoadingMetricsFullyEnabled()
    }

    /**
     * Returns true on SDK 28 and lower and false on 29 (Q) and higher. The version comes from
     * BuildFieldsProvider rather than from Build.VERSION directly.
     */
    private fun isBelowApi29(): Boolean {
        return BuildFieldsProvider.provideBuildVersion() < Build.VERSION_CODES.Q
    }

    private fun Activity.postResumeCapture() {
        // On API 29 and higher this returns at once, so no post-run stage is ever queued there.
        if (!isBelowApi29())
            return

        // postAtFrontOfQueue puts the runnable ahead of messages already waiting on the main
        // looper. It therefore runs as soon as the current main-thread work returns, not after the
        // other queued messages. The provider is invoked on each call.
        mainThreadHandlerProvider().postAtFrontOfQueue { dispatchPostRun() }
    }

    /**
     * The default capture is created when this function runs, which here is inside the posted
     * main-thread runnable. It is therefore taken later than the capture passed to
     * onActivityResumed.
     */
    private fun Activity.dispatchPostRun(capture: EventTimeMetricCapture = EventTimeMetricCapture()) {
        executor.execute(
            ResumedPostRunTask(
                "onActivityResumedPostRun",
                this@NativeScreenLoadingHandlerImpl,
                this,
                capture
            )
        )
    }

    /**
     * Along with onActivityCreated, this is one of only two callbacks that pass a UI trace id to
     * the repo. The saved state bundle is not used.
     */
    override fun onActivityPreCreated(
        activity: Activity,
        savedInstanceState: Bundle?,
        timeMetric: EventTimeMetricCapture,
        uiTraceId: Long
    ) {
        executor.execute(
            PreCreatedTask(
                "onActivityPreCreated",
                this@NativeScreenLoadingHandlerImpl,
                activity,
                uiTraceId,
                timeMetric
            )
        )
    }

    /**
     * Queues stage 1 and ignores savedInstanceState. Because CreatedTask uses startIfNotStarted,
     * this path also opens the screen when no pre-create task started it.
     */
    override fun onActivityCreated(
        activity: Activity,
        savedInstanceState: Bundle?,
        timeMetric: EventTimeMetricCapture,
        uiTraceId: Long
    ) {
        executor.execute(
            CreatedTask(
                "onActivityCreated",
                this@NativeScreenLoadingHandlerImpl,
                activity,
                uiTraceId,
                timeMetric
            )
        )
    }

    /**
     * No trace id reaches this task, so this task and all later stage tasks only add stages and
     * never start a screen.
     */
    override fun onActivityPostCreated(
        activity: Activity,
        savedInstanceState: Bundle?,
        timeMetric: EventTimeMetricCapture
    ) {
        executor.execute(
            PostCreatedTask(
                "onActivityPostCreated",
                this@NativeScreenLoadingHandlerImpl,
                activity,
                capture = timeMetric
            )
        )
    }

    /**
     * Queues stage 3, which falls between post-create (2) and start (4) in lifecycle order.
     */
    override fun onActivityPreStarted(activity: Activity, timeMetric: EventTimeMetricCapture) {
        executor.execute(
            PreStartedTask(
                "onActivityPreStarted",
                this@NativeScreenLoadingHandlerImpl,
                activity,
                capture = timeMetric
            )
        )
    }

    override fun onActivityStarted(activity: Activity, timeMetric: EventTimeMetricCapture) {
        executor.execute(
            StartedTask(
                "onActivityStarted",
                this@NativeScreenLoadingHandlerImpl,
                activity,
                capture = timeMetric
            )
        )
    }

    override fun onActivityPostStarted(activity: Activity, timeMetric: EventTimeMetricCapture) {
        executor.execute(
            PostStartedTask(
                "onActivityPostStarted",
                this@NativeScreenLoadingHandlerImpl,
                activity,
                capture = timeMetric
            )
        )
    }

    /**
     * Queues stage 6, the first of the three resume stages 6, 7 and 8.
     */
    override fun onActivityPreResumed(activity: Activity, timeMetric: EventTimeMetricCapture) {
        executor.execute(
            PreResumedTask(
                "onActivityPreResumed",
                this@NativeScreenLoadingHandlerImpl,
                activity,
                capture = timeMetric
            )
        )
    }

    override fun onActivityResumed(
        activity: Activity,
        timeMetric: EventTimeMetricCapture,
        uiTraceId: Long
    ) {
        // The post-run runnable is scheduled before the resumed task is queued, but its own task
        // is queued only once the main thread reaches that runnable.
        activity.postResumeCapture()

        // Stage 7 uses the capture handed in with the callback, unlike the post-run stage, whose
        // capture is made later on the main thread.
        executor.execute(
            ResumedTask(
                "onActivityResumed",
                this@NativeScreenLoadingHandlerImpl,
                activity,
                capture = timeMetric
            )
        )
    }

    /**
     * Stage 8 is the highest stage number used here. The post-run capture goes through a separate
     * repo call rather than a numbered stage.
     */
    override fun onActivityPostResumed(activity: Activity, timeMetric: EventTimeMetricCapture) {
        executor.execute(
            PostResumedTask(
                "onActivityPostResumed",
                this@NativeScreenLoadingHandlerImpl,
                activity,
                capture = timeMetric
            )
        )
    }

    /**
     * The timeMetric is dropped, so pausing ends the screen by name without recording a time. A
     * later resume only adds stages, because only the two create tasks call start.
     */
    override fun onActivityPaused(activity: Activity, timeMetric: EventTimeMetricCapture) {
        executor.execute(
            PausedTask(
                "onActivityPaused",
                this@NativeScreenLoadingHandlerImpl,
                activity
            )
        )
    }

    /**
     * Ends the active screen loading metric for the screen of the given activity class.
     * Logs a message when the screen has already disappeared.
     * @param activityClass the class of the activity whose screen loading is ended.
     * @param timeMetric the capture of the end time.
     * */
    fun <T : Activity> endScreenLoading(activityClass: Class<T>, timeMetric: EventTimeMetricCapture) {
        val logMessage = "Error while reporting native endScreenLoading"
        // Runs on the caller's thread rather than the executor and skips shouldTrack, so it
        // reaches the repo even for Instabug activities or with the flag off. Any Throwable is
        // caught and passed to reportAndLogError instead of reaching the caller.
        runCatching {
            // The lifecycle tasks key their stages by activity.screenName, while this call uses
            // activityClass.screenName. Both must yield the same name for the end stage to reach
            // the screen those tasks recorded.
            if (screenLoadingRepo.setEndScreenLoadingStage(
                    activityClass.screenName,
                    timeMetric
                )
            )
                // A true result needs no action; only a false result is logged, and at info level.
                Unit
            else logger.i("endScreenLoading wasn’t called as the call was made after the screen had already disappeared.")
        }.exceptionOrNull()?.let { reportAndLogError(logger, logMessage, it) }
    }

    /**
     * An Executor task that reports the post-run capture of a resumed activity.
     * @param taskName the task name used in the error message.
     * @param handler the [NativeScreenLoadingHandlerImpl] that decides whether the activity is tracked.
     * @param capture is [EventTimeMetricCapture] instance
     * @param activity a reference to the current activity that needs to be tracked.
     */
    private class ResumedPostRunTask(
        private val taskName: String,
        private val handler: NativeScreenLoadingHandlerImpl,
        private val activity: Activity,
        private val capture: EventTimeMetricCapture
    ) : Runnable {
        override fun run() {
            // Each task puts its callback name into the message, so a report shows which lifecycle
            // step failed.
            val errorMsg = "error while handling native screen loading callback: $taskName"
            val logger = handler.logger

            runCatching {
                // runCatching is inline, so this return exits run() directly with nothing to
                // report. Only a thrown exception reaches reportAndLogError.
                if (!handler.shouldTrack(activity)) return
                // Recorded through addResumedPostRunStage instead of addStage, so it takes no
                // place in the 0 to 8 numbering.
                handler.screenLoadingRepo.addResumedPostRunStage(activity.screenName, capture)
            }.exceptionOrNull()?.let { reportAndLogError(logger, errorMsg, it) }
        }
    }

    /**
     * Starts the screen (unless pre-create already did) and then records stage 1, the stage just
     * after the pre-create stage 0.
     */
    private class CreatedTask(
        private val taskName: String,
        private val handler: NativeScreenLoadingHandlerImpl,
        private val activity: Activity,
        private val uiTraceId: Long,
        private val capture: EventTimeMetricCapture
    ) : Runnable {
        override fun run() {
            val errorMsg = "error while handling native screen loading callback: $taskName"
            val logger = handler.logger
            runCatching {
                if (!handler.shouldTrack(activity)) return

                // The start goes first and the stage second. If the start call throws, the
                // stage is skipped and only the error is logged.
                handler.screenLoadingRepo.apply {
                    startIfNotStarted(activity.screenName, uiTraceId)
                    // This runs even when the pre-create task already started the screen, so on
                    // that path the screen ends up with both stage 0 and stage 1.
                    addStage(
                        activity.screenName,
                        capture,
                        1
                    )
                }
            }.exceptionOrNull()?.let { reportAndLogError(logger, errorMsg, it) }
        }
    }

    /**
     * Takes no capture, because ending needs only the screen name.
     */
    private class PausedTask(
        private val taskName: String,
        private val handler: NativeScreenLoadingHandlerImpl,
        private val activity: Activity
    ) : Runnable {
        override fun run() {
            val errorMsg =
                "error while handling native screen loading callback: $taskName"
            val logger = handler.logger
            runCatching {
                if (!handler.shouldTrack(activity)) return
                // The task still passes shouldTrack first, unlike endScreenLoading, so the flag or
                // an Instabug activity stops this call.
                handler.screenLoadingRepo.end(activity.screenName)
            }.exceptionOrNull()?.let { reportAndLogError(logger, errorMsg, it) }
        }
    }

    /**
     * Records stage 2, after create (1) and before pre-start (3).
     */
    private class PostCreatedTask(
        private val taskName: String,
        private val handler: NativeScreenLoadingHandlerImpl,
        private val activity: Activity,
        private val capture: EventTimeMetricCapture
    ) : Runnable {
        override fun run() {
            val errorMsg = "error while handling native screen loading callback: $taskName"
            val logger = handler.logger
            runCatching {
                if (!handler.shouldTrack(activity)) return
                // If addStage throws, the error is reported under this task's name and the
                // executor thread keeps running.
                handler.screenLoadingRepo.addStage(
                    activity.screenName,
                    capture,
                    2
                )
            }.exceptionOrNull()?.let { reportAndLogError(logger, errorMsg, it) }
        }
    }

    /**
     * Records stage 8, the last numbered stage of the lifecycle sequence.
     */
    private class PostResumedTask(
        private val taskName: String,
        private val handler: NativeScreenLoadingHandlerImpl,
        private val activity: Activity,
        private val capture: EventTimeMetricCapture
    ) : Runnable {
        override fun run() {
            val errorMsg =
                "error while handling native screen loading callback: $taskName"
            val logger = handler.logger
            runCatching {
                if (!handler.shouldTrack(activity)) return
                handler.screenLoadingRepo.addStage(
                    activity.screenName,
                    capture,
                    8
                )
            }.exceptionOrNull()?.let { reportAndLogError(logger, errorMsg, it) }
        }
    }

    /**
     * Records stage 5, closing the three start stages 3, 4 and 5.
     */
    private class PostStartedTask(
        private val taskName: String,
        private val handler: NativeScreenLoadingHandlerImpl,
        private val activity: Activity,
        private val capture: EventTimeMetricCapture
    ) : Runnable {
        override fun run() {
            val errorMsg =
                "error while handling native screen loading callback: $taskName"
            val logger = handler.logger
            runCatching {
                if (!handler.shouldTrack(activity)) return
                handler.screenLoadingRepo.addStage(
                    activity.screenName,
                    capture,
                    5
                )
            }.exceptionOrNull()?.let { reportAndLogError(logger, errorMsg, it) }
        }
    }

    /**
     * Starts the screen under the UI trace id together with stage 0. Pre-lifecycle callbacks exist only
     * from API 29 on, so on older devices this task does not run.
     */
    private class PreCreatedTask(
        private val taskName: String,
        private val handler: NativeScreenLoadingHandlerImpl,
        private val activity: Activity,
        private val uiTraceId: Long,
        private val capture: EventTimeMetricCapture
    ) : Runnable {
        override fun run() {
            val errorMsg = "error while handling native screen loading callback: $taskName"
            val logger = handler.logger
            runCatching {
                if (!handler.shouldTrack(activity)) return
                handler.screenLoadingRepo.apply {
                    // Unlike CreatedTask, this calls start rather than startIfNotStarted. A later
                    // create task for the same screen name then finds the screen already started
                    // and only adds stage 1. If start throws, stage 0 is not added.
                    start(activity.screenName, uiTraceId)
                    // stages are numbered in lifecycle callback order, starting at 0 for pre-create
                    addStage(
                        activity.screenName,
                        capture,
                        0
                    )
                }
            }.exceptionOrNull()?.let { reportAndLogError(logger, errorMsg, it) }
        }
    }

    /**
     * Records stage 6. Like every stage task, it checks shouldTrack on the executor thread, adds
     * one stage and reports any exception.
     */
    private class PreResumedTask(
        private val taskName: String,
        private val handler: NativeScreenLoadingHandlerImpl,
        private val activity: Activity,
        private val capture: EventTimeMetricCapture
    ) : Runnable {
        override fun run() {
            val errorMsg = "error while handling native screen loading callback: $taskName"
            val logger = handler.logger
            runCatching {
                if (!handler.shouldTrack(activity)) return
                handler.screenLoadingRepo.addStage(
                    activity.screenName,
                    capture,
                    6
                )
            }.exceptionOrNull()?.let { reportAndLogError(logger, errorMsg, it) }
        }
    }

    /**
     * Records stage 3, the first of the start stages.
     */
    private class PreStartedTask(
        private val taskName: String,
        private val handler: NativeScreenLoadingHandlerImpl,
        private val activity: Activity,
        private val capture: EventTimeMetricCapture
    ) : Runnable {
        override fun run() {
            val errorMsg = "error while handling native screen loading callback: $taskName"
            val logger = handler.logger
            runCatching {
                if (!handler.shouldTrack(activity)) return
                handler.screenLoadingRepo.addStage(
                    activity.screenName,
                    capture,
                    3
                )
            }.exceptionOrNull()?.let { reportAndLogError(logger, errorMsg, it) }
        }
    }

    /**
     * Records stage 7, using the capture from onActivityResumed itself.
     */
    private class ResumedTask(
        private val taskName: String,
        private val handler: NativeScreenLoadingHandlerImpl,
        private val activity: Activity,
        private val capture: EventTimeMetricCapture
    ) : Runnable {
        override fun run() {
            val errorMsg = "error while handling native screen loading callback: $taskName"
            val logger = handler.logger
            runCatching {
                if (!handler.shouldTrack(activity)) return
                handler.screenLoadingRepo.addStage(
                    activity.screenName,
                    capture,
                    7
                )
            }.exceptionOrNull()?.let { reportAndLogError(logger, errorMsg, it) }
        }
    }

    /**
     * Records stage 4. As in the other stage tasks, the activity reference is held until the
     * executor runs the task.
     */
    private class StartedTask(
        private val taskName: String,
        private val handler: NativeScreenLoadingHandlerImpl,
        private val activity: Activity,
        private val capture: EventTimeMetricCapture
    ) : Runnable {
        override fun run() {
            val errorMsg = "error while handling native screen loading callback: $taskName"
            val logger = handler.logger
            runCatching {
                if (!handler.shouldTrack(activity)) return
                handler.screenLoadingRepo.addStage(
                    activity.screenName,
                    capture,
                    4
                )
            }.exceptionOrNull()?.let { reportAndLogError(logger, errorMsg, it) }
        }
    }
}
