/*
 * Runs on a worker as a Runnable: if the handler still tracks the given activity, it records the
 * capture as fixed stage 4 under the native activity's name in the stages handler's repository.
 * Any failure is logged instead of escaping.
 */
package com.instabug.apm.screenloading.handler

import android.app.Activity
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.uitrace.util.ActivityNames
import com.instabug.apm.util.ApmLogUtils

internal class NativeScreenLoadingCallbackTask(
    private val callbackName: String,
    private val handler: ScreenLoadingHandler,
    private val activity: Activity,
    private val stagesHandler: ScreenLoadingHandler,
    private val nativeActivity: Activity,
    private val capture: EventTimeMetricCapture,
) : Runnable {
    override fun run() {
        val errorMessage = "error while handling native screen loading callback: $callbackName"
        val logger: InternalLogger = handler.logger
        try {
            // If the repository is not tracking a screen under that name, addStageMetric does
            // nothing.
            if (handler.isTrackable(activity)) {
                stagesHandler.repo.addStageMetric(
                    ActivityNames.getName(nativeActivity),
                    capture,
                    4
                )
            }
        } catch (t: Throwable) {
            ApmLogUtils.logError(logger, errorMessage, t)
        }
    }
}
