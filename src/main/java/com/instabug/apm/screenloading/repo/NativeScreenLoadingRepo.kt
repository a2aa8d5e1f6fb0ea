/*
 * Declares the contract for tracking native screen loading by screen name: starting it against a
 * UI trace id, recording stage timings, marking loading ended, and ending or discarding tracked
 * screens.
 */
package com.instabug.apm.screenloading.repo

import com.instabug.apm.model.EventTimeMetricCapture

internal interface NativeScreenLoadingRepo {

    fun start(screenName: String, uiTraceId: Long)

    fun startIfNotStarted(screenName: String, uiTraceId: Long)

    fun end(screenName: String)

    fun endAll()

    fun clearAll()

    fun addStage(
        screenName: String,
        timeMetric: EventTimeMetricCapture,
        activityEvent: Int
    )

    fun addResumedPostRunStage(screenName: String, timeMetric: EventTimeMetricCapture)

    fun setEndScreenLoadingStage(
        screenName: String,
        timeMetric: EventTimeMetricCapture
    ): Boolean

}
