/*
 * Lifecycle of UI hang tracking: start, stop, read or clear the collected model.
 */
package com.instabug.apm.uitrace.uihangs

import com.instabug.apm.cache.model.UiHangModel

internal interface UiHangHandler {
    fun start()

    fun stop()

    fun getUiHangModel(): UiHangModel?

    fun clearUiHangModel()
}
