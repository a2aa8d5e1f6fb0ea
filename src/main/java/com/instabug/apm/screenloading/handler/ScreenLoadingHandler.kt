package com.instabug.apm.screenloading.handler

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.os.Handler
import com.instabug.apm.configuration.ApmConfigurationProvider
import com.instabug.apm.di.DependencyProvider
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.screenloading.repo.ScreenLoadingRepo
import com.instabug.apm.uitrace.activitycallbacks.ActivityCallbacks
import com.instabug.apm.uitrace.util.ActivityNames
import com.instabug.apm.util.ApmLogUtils
import com.instabug.apm.util.view.ViewUtils
import com.instabug.library.BuildFieldsProvider
import java.util.concurrent.Executor

/**
 * Forwards each activity lifecycle callback to the executor as a task that records a numbered
 * stage or timestamp in the screen loading repo. The callbacks do no repo work on the calling
 * thread, and each task checks on its own whether the activity is tracked.
 */
internal class ScreenLoadingHandler(
    private val executor: Executor,
    private val mainThreadHandlerProvider: DependencyProvider<Handler>,
    private val configurationProvider: ApmConfigurationProvider,
    private val screenLoadingRepo: ScreenLoadingRepo,
    private val logger: InternalLogger
) : ActivityCallbacks {

    /**
     * Checked when a task runs on the executor, not when the callback fires. Toggling the screen
     * loading flag in between therefore affects callbacks that are already queued. Tab helper
     * activities are never tracked.
     */
    private fun shouldTrack(activity: Activity): Boolean {
        return run { !ViewUtils.isTabHelperActivity(activity) } && configurationProvider.isScreenLoadingEnabled
    }

    private fun isBelowApi29(): Boolean {
        return BuildFieldsProvider.provideBuildVersion() < Build.VERSION_CODES.Q
    }

    /**
     * Android only has the post-resume lifecycle callback from API 29 (Q) on. Below that, this
     * emulates the post-resume point; on API 29 and up it does nothing and onActivityPostResumed
     * covers it.
     */
    private fun Activity.postResumeCapture() {
        if (!isBelowApi29())
            return

        // Posting at the front of the main queue runs the block right after the current resume
        // message finishes, ahead of anything already queued. The capture is then taken as close
        // as possible to the end of resume.
        mainThreadHandlerProvider().postAtFrontOfQueue { dispatchPostRun() }
    }

    /**
     * The default capture is created when this function is called. Called from the posted block,
     * it records the main-thread time after resume, not the later time when the executor runs the
     * task.
     */
    private fun Activity.dispatchPostRun(capture: EventTimeMetricCapture = EventTimeMetricCapture()) {
        executor.execute(
            ResumedPostRunTask(
                "onActivityResumedPostRun",
                this@ScreenLoadingHandler,
                this,
                capture
            )
        )
    }

    override fun onActivityPreCreated(
        activity: Activity,
        savedInstanceState: Bundle?,
        timeMetric: EventTimeMetricCapture,
        eventTime: Long
    ) {
        executor.execute(
            PreCreatedTask(
                "onActivityPreCreated",
                this@ScreenLoadingHandler,
                activity,
                eventTime,
                timeMetric
            )
        )
    }

    override fun onActivityCreated(
        activity: Activity,
        savedInstanceState: Bundle?,
        timeMetric: EventTimeMetricCapture,
        eventTime: Long
    ) {
        executor.execute(
            CreatedTask(
                "onActivityCreated",
                this@ScreenLoadingHandler,
                activity,
                eventTime,
                timeMetric
            )
        )
    }

    override fun onActivityPostCreated(
        activity: Activity,
        savedInstanceState: Bundle?,
        timeMetric: EventTimeMetricCapture
    ) {
        executor.execute(
            PostCreatedTask(
                "onActivityPostCreated",
                this@ScreenLoadingHandler,
                activity,
                capture = timeMetric
            )
        )
    }

    override fun onActivityPreStarted(activity: Activity, timeMetric: EventTimeMetricCapture) {
        executor.execute(
            PreStartedTask(
                "onActivityPreStarted",
                this@ScreenLoadingHandler,
                activity,
                capture = timeMetric
            )
        )
    }

    override fun onActivityStarted(activity: Activity, timeMetric: EventTimeMetricCapture) {
        executor.execute(
            StartedTask(
                "onActivityStarted",
                this@ScreenLoadingHandler,
                activity,
                capture = timeMetric
            )
        )
    }

    override fun onActivityPostStarted(activity: Activity, timeMetric: EventTimeMetricCapture) {
        executor.execute(
            PostStartedTask(
                "onActivityPostStarted",
                this@ScreenLoadingHandler,
                activity,
                capture = timeMetric
            )
        )
    }

    override fun onActivityPreResumed(activity: Activity, timeMetric: EventTimeMetricCapture) {
        executor.execute(
            PreResumedTask(
                "onActivityPreResumed",
                this@ScreenLoadingHandler,
                activity,
                capture = timeMetric
            )
        )
    }

    override fun onActivityResumed(
        activity: Activity,
        timeMetric: EventTimeMetricCapture,
        eventTime: Long
    ) {
        // Must come before the ResumedTask is queued. The posted block only runs after this
        // callback returns, so the post-run task always reaches the executor after ResumedTask.
        activity.postResumeCapture()

        executor.execute(
            ResumedTask(
                "onActivityResumed",
                this@ScreenLoadingHandler,
                activity,
                capture = timeMetric
            )
        )
    }

    override fun onActivityPostResumed(activity: Activity, timeMetric: EventTimeMetricCapture) {
        executor.execute(
            PostResumedTask(
                "onActivityPostResumed",
                this@ScreenLoadingHandler,
                activity,
                capture = timeMetric
            )
        )
    }

    /**
     * The time metric is not used. A pause is reported by activity name only, with no capture.
     */
    override fun onActivityPaused(activity: Activity, timeMetric: EventTimeMetricCapture) {
        executor.execute(
            PausedTask(
                "onActivityPaused",
                this@ScreenLoadingHandler,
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
    fun endScreenLoading(activityClass: Class<*>, timeMetric: EventTimeMetricCapture) {
        val logMessage = "Error while reporting native endScreenLoading"
        // Runs on the caller's thread, not on the executor. Any exception from the repo is logged
        // and never thrown back to the caller.
        runCatching {
            // The screen name is derived from the class rather than an instance, so no live
            // activity is needed to end the metric.
            if (screenLoadingRepo.endScreenLoading(
                    ActivityNames.getClassScreenName(activityClass),
                    timeMetric
                )
            )
                // A false result means there was no active metric for the screen. That is treated
                // as a late call and logged at info level, not as an error.
                Unit
            else logger.i("endScreenLoading wasn’t called as the call was made after the screen had already disappeared.")
        }.exceptionOrNull()?.let { ApmLogUtils.logError(logger, logMessage, it) }
    }

    /**
     * An Executor task that reports the post-run capture of a resumed activity.
     * @param taskName the task name used in the error message.
     * @param handler the [ScreenLoadingHandler] that decides whether the activity is tracked.
     * @param capture is [EventTimeMetricCapture] instance
     * @param activity a reference to the current activity that needs to be tracked.
     */
    private class ResumedPostRunTask(
        private val taskName: String,
        private val handler: ScreenLoadingHandler,
        private val activity: Activity,
        private val capture: EventTimeMetricCapture
    ) : Runnable {
        /**
         * The task keeps a reference to the activity until it runs on the executor.
         */
        override fun run() {
            val errorMsg = "error while handling native screen loading callback: $taskName"
            val logger = handler.logger

            runCatching {
                val activity = activity
                // runCatching is inline, so this return leaves run() directly. An untracked
                // activity ends the task silently, without an error log.
                if (!handler.shouldTrack(activity)) return
                handler.screenLoadingRepo.reportResumedPostRun(ActivityNames.getActivityName(activity), capture)
            }.exceptionOrNull()?.let { ApmLogUtils.logError(logger, errorMsg, it) }
        }
    }

    /**
     * Reports the created timestamp and then stage 1, the stage just after the pre-create stage 0.
     */
    private class CreatedTask(
        private val taskName: String,
        private val handler: ScreenLoadingHandler,
        private val activity: Activity,
        private val timestamp: Long,
        private val capture: EventTimeMetricCapture
    ) : Runnable {
        override fun run() {
            val errorMsg = "error while handling native screen loading callback: $taskName"
            val logger = handler.logger
            runCatching {
                val activity = activity
                if (!handler.shouldTrack(activity)) return

                // The timestamp goes first and the stage second. If the timestamp call throws, the
                // stage is skipped and only the error is logged.
                handler.screenLoadingRepo.apply {
                    reportCreatedTime(ActivityNames.getActivityName(activity), timestamp)
                    reportStage(
                        ActivityNames.getActivityName(activity),
                        capture,
                        1
                    )
                }
            }.exceptionOrNull()?.let { ApmLogUtils.logError(logger, errorMsg, it) }
        }
    }

    /**
     * Does not use a time capture; only the activity name is reported to the repo.
     */
    private class PausedTask(
        private val taskName: String,
        private val handler: ScreenLoadingHandler,
        private val activity: Activity
    ) : Runnable {
        override fun run() {
            val errorMsg =
                "error while handling native screen loading callback: $taskName"
            val logger = handler.logger
            runCatching {
                val activity = activity
                if (!handler.shouldTrack(activity)) return
                handler.screenLoadingRepo.reportPaused(ActivityNames.getActivityName(activity))
            }.exceptionOrNull()?.let { ApmLogUtils.logError(logger, errorMsg, it) }
        }
    }

    /**
     * Records stage 2, between created (1) and pre-started (3).
     */
    private class PostCreatedTask(
        private val taskName: String,
        private val handler: ScreenLoadingHandler,
        private val activity: Activity,
        private val capture: EventTimeMetricCapture
    ) : Runnable {
        override fun run() {
            val errorMsg = "error while handling native screen loading callback: $taskName"
            val logger = handler.logger
            runCatching {
                val activity = activity
                if (!handler.shouldTrack(activity)) return
                handler.screenLoadingRepo.reportStage(
                    ActivityNames.getActivityName(activity),
                    capture,
                    2
                )
            }.exceptionOrNull()?.let { ApmLogUtils.logError(logger, errorMsg, it) }
        }
    }

    /**
     * Records stage 8, the last stage, after resumed (7). It is only delivered from API 29 on;
     * below that, ResumedPostRunTask marks the end of resume instead.
     */
    private class PostResumedTask(
        private val taskName: String,
        private val handler: ScreenLoadingHandler,
        private val activity: Activity,
        private val capture: EventTimeMetricCapture
    ) : Runnable {
        override fun run() {
            val errorMsg =
                "error while handling native screen loading callback: $taskName"
            val logger = handler.logger
            runCatching {
                val activity = activity
                if (!handler.shouldTrack(activity)) return
                handler.screenLoadingRepo.reportStage(
                    ActivityNames.getActivityName(activity),
                    capture,
                    8
                )
            }.exceptionOrNull()?.let { ApmLogUtils.logError(logger, errorMsg, it) }
        }
    }

    /**
     * Records stage 5, between started (4) and pre-resumed (6).
     */
    private class PostStartedTask(
        private val taskName: String,
        private val handler: ScreenLoadingHandler,
        private val activity: Activity,
        private val capture: EventTimeMetricCapture
    ) : Runnable {
        override fun run() {
            val errorMsg =
                "error while handling native screen loading callback: $taskName"
            val logger = handler.logger
            runCatching {
                val activity = activity
                if (!handler.shouldTrack(activity)) return
                handler.screenLoadingRepo.reportStage(
                    ActivityNames.getActivityName(activity),
                    capture,
                    5
                )
            }.exceptionOrNull()?.let { ApmLogUtils.logError(logger, errorMsg, it) }
        }
    }

    /**
     * Reports the pre-create timestamp together with stage 0. Pre-lifecycle callbacks exist only
     * from API 29 on, so on older devices this task does not run.
     */
    private class PreCreatedTask(
        private val taskName: String,
        private val handler: ScreenLoadingHandler,
        private val activity: Activity,
        private val timestamp: Long,
        private val capture: EventTimeMetricCapture
    ) : Runnable {
        override fun run() {
            val errorMsg = "error while handling native screen loading callback: $taskName"
            val logger = handler.logger
            runCatching {
                val activity = activity
                if (!handler.shouldTrack(activity)) return
                handler.screenLoadingRepo.apply {
                    reportPreCreatedTime(ActivityNames.getActivityName(activity), timestamp)
                    // stages are numbered in lifecycle callback order, starting at 0 for pre-create
                    reportStage(
                        ActivityNames.getActivityName(activity),
                        capture,
                        0
                    )
                }
            }.exceptionOrNull()?.let { ApmLogUtils.logError(logger, errorMsg, it) }
        }
    }

    /**
     * Records stage 6, between post-started (5) and resumed (7).
     */
    private class PreResumedTask(
        private val taskName: String,
        private val handler: ScreenLoadingHandler,
        private val activity: Activity,
        private val capture: EventTimeMetricCapture
    ) : Runnable {
        override fun run() {
            val errorMsg = "error while handling native screen loading callback: $taskName"
            val logger = handler.logger
            runCatching {
                val activity = activity
                if (!handler.shouldTrack(activity)) return
                handler.screenLoadingRepo.reportStage(
                    ActivityNames.getActivityName(activity),
                    capture,
                    6
                )
            }.exceptionOrNull()?.let { ApmLogUtils.logError(logger, errorMsg, it) }
        }
    }

    /**
     * Records stage 3, the first stage of the start phase, after post-created (2).
     */
    private class PreStartedTask(
        private val taskName: String,
        private val handler: ScreenLoadingHandler,
        private val activity: Activity,
        private val capture: EventTimeMetricCapture
    ) : Runnable {
        override fun run() {
            val errorMsg = "error while handling native screen loading callback: $taskName"
            val logger = handler.logger
            runCatching {
                val activity = activity
                if (!handler.shouldTrack(activity)) return
                handler.screenLoadingRepo.reportStage(
                    ActivityNames.getActivityName(activity),
                    capture,
                    3
                )
            }.exceptionOrNull()?.let { ApmLogUtils.logError(logger, errorMsg, it) }
        }
    }

    /**
     * Records stage 7. On API levels below 29, the front-of-queue post from onActivityResumed adds
     * a separate post-run report after this one.
     */
    private class ResumedTask(
        private val taskName: String,
        private val handler: ScreenLoadingHandler,
        private val activity: Activity,
        private val capture: EventTimeMetricCapture
    ) : Runnable {
        override fun run() {
            val errorMsg = "error while handling native screen loading callback: $taskName"
            val logger = handler.logger
            runCatching {
                val activity = activity
                if (!handler.shouldTrack(activity)) return
                handler.screenLoadingRepo.reportStage(
                    ActivityNames.getActivityName(activity),
                    capture,
                    7
                )
            }.exceptionOrNull()?.let { ApmLogUtils.logError(logger, errorMsg, it) }
        }
    }

    /**
     * Records stage 4, between pre-started (3) and post-started (5).
     */
    private class StartedTask(
        private val taskName: String,
        private val handler: ScreenLoadingHandler,
        private val activity: Activity,
        private val capture: EventTimeMetricCapture
    ) : Runnable {
        override fun run() {
            val errorMsg = "error while handling native screen loading callback: $taskName"
            val logger = handler.logger
            runCatching {
                val activity = activity
                if (!handler.shouldTrack(activity)) return
                handler.screenLoadingRepo.reportStage(
                    ActivityNames.getActivityName(activity),
                    capture,
                    4
                )
            }.exceptionOrNull()?.let { ApmLogUtils.logError(logger, errorMsg, it) }
        }
    }
}
