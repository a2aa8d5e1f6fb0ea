package com.instabug.apm.cache.handler.uitrace

import com.instabug.apm.cache.model.UiLoadingModel

/**
 * Stores the screen loading model of a UI trace, keyed by the UI trace id.
 */
interface UiLoadingMetricCacheHandler {

    /**
     * Returns the new row id, or -1 when the insert fails.
     */
    fun insert(model: UiLoadingModel, uiTraceId: Long): Long

    /**
     * Returns the latest model stored for the UI trace, or null when there is none.
     */
    fun getForUiTrace(uiTraceId: Long): UiLoadingModel?

    fun removeAll()
}
