/*
 * Pairs a screen's metric handler with its mutable UI trace id.
 */
package com.instabug.apm.screenloading.repo

import com.instabug.apm.handler.uitrace.uiloading.UiLoadingMetricHandler

internal data class ScreenLoadingWrapper(
    val uiLoadingMetricHandler: UiLoadingMetricHandler,
    var uiTraceId: Long
)
