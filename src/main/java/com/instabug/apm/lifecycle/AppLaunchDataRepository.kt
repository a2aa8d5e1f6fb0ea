package com.instabug.apm.lifecycle

import com.instabug.apm.model.AppLaunchStage
import com.instabug.apm.model.AppLaunchStageDetails
import com.instabug.apm.model.EventTimeMetricCapture

/**
 * The stages captured for the app launch in progress, and whether the app ended the launch
 * itself before it was captured to its end. Stage start timestamps are wall-clock microseconds;
 * stage start and end times are monotonic microseconds.
 */
internal class AppLaunchDataRepository {

    private val appLaunchStages = mutableMapOf<AppLaunchStage, AppLaunchStageDetails>()

    /**
     * Volatile because it is set without the lock, while clear resets it under the lock.
     */
    @Volatile
    var isEndAppLaunchCalledEarly: Boolean = false

    /**
     * A copy of the stages captured so far.
     */
    @Synchronized
    fun getAppLaunchStages(): Map<AppLaunchStage, AppLaunchStageDetails> = appLaunchStages.toMap()

    @Synchronized
    fun startStage(stage: AppLaunchStage, timeCapture: EventTimeMetricCapture) {
        // Starting a stage again replaces its details, end time included.
        appLaunchStages[stage] = AppLaunchStageDetails(
            stageStartTimeStampMicro = timeCapture.timeStampMicro,
            stageStartTimeMicro = timeCapture.microTime
        )
    }

    /**
     * Ends a started stage; a stage that was not started stays missing.
     */
    @Synchronized
    fun endStage(stage: AppLaunchStage, timeCapture: EventTimeMetricCapture) {
        // Ending a stage twice keeps the later time.
        appLaunchStages[stage]?.stageEndTimeMicro = timeCapture.microTime
    }

    /**
     * Drops the stages and the early-end flag, for the next launch.
     */
    @Synchronized
    fun clear() {
        appLaunchStages.clear()
        isEndAppLaunchCalledEarly = false
    }
}
