/*
 * Declares the operations for starting, stopping and ending screen-loading capture, for native
 * activities and for cross-platform screen-loading traces identified by a UI trace id.
 */
package com.instabug.apm.screenloading.manager

import android.app.Activity
import com.instabug.apm.model.EventTimeMetricCapture

interface ScreenLoadingManager {

    fun start()

    fun startSynchronous()

    fun onStateChanged()

    fun endAll()

    fun <T : Activity> endScreenLoading(activityClass: Class<T>?, timeMetric: EventTimeMetricCapture?)

    fun endScreenLoadingCP(timeStampMicro: Long?, uiTraceId: Long?)

    fun reportScreenLoadingCP(startTimeStampMicro: Long?, durationMicro: Long?, uiTraceId: Long?)
    fun cacheCurrentScreenLoadingCP()
}
