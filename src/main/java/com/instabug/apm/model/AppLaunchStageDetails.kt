/*
 * Holds one app launch stage's start, end and screen name, deriving its duration by subtraction.
 */
package com.instabug.apm.model

data class AppLaunchStageDetails(

    var stageStartTimeStampMicro: Long = 0L,
    var stageStartTimeMicro: Long = 0L,
    var stageEndTimeMicro: Long = 0L,
    var stageScreenName: String? = null
) {
    fun getDurationMicro(): Long = stageEndTimeMicro - stageStartTimeMicro
}
