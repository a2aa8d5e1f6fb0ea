/*
 * Helpers for automatic UI traces. One builds end parameters from an Activity. Others write debug
 * log lines when a trace starts or ends.
 */
package com.instabug.apm.uitrace.util

import android.app.Activity
import com.instabug.apm.cache.model.UiTraceCacheModel
import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.uitrace.model.UiTraceEndParams
import com.instabug.apm.util.ClassModuleHelper
import com.instabug.apm.util.device.APMDeviceStateProvider

/**
 * Combines the Activity's screen name, its module name, its display refresh rate from
 * deviceStateProvider and the elapsed time passed in.
 */
internal fun Activity.getUiTraceEndParams(
    deviceStateProvider: APMDeviceStateProvider,
    elapsedTimeMicro: Long
) : UiTraceEndParams = UiTraceEndParams(
        screenName,
        ClassModuleHelper.getModuleName(javaClass),
        deviceStateProvider.getRefreshRate(this),
        elapsedTimeMicro
    )

internal fun Logger.logAutomaticUiTraceSuccessfullyStarted(screenName: String) {
    logSDKDebug("Started Auto UI Trace for screen with name \"$screenName\".")
}

/**
 * Durations are truncated: 2,500,000 µs shows as 2 seconds.
 */
internal fun Logger.logAutomaticUiTraceSuccessfullyEnded(screenName: String, cacheModel: UiTraceCacheModel) {
    val traceDurationSeconds = cacheModel.totalDurationInSeconds
    val traceHangMillis = cacheModel.totalHangDurationMillis

    logSDKDebug(
        "Ended Auto UI Trace for screen with name \"$screenName\"." +
                "\nTotal duration: $traceDurationSeconds seconds" +
                "\nTotal hang duration: $traceHangMillis ms"
    )
}
