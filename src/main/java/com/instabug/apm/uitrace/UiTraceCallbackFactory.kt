/*
 * Builds a power-management callback bound to a given UI trace cache model, so battery and
 * power-save updates are written into that model.
 */
package com.instabug.apm.uitrace

import com.instabug.apm.cache.model.UiTraceCacheModel
import com.instabug.library.factory.ParameterizedFactory

internal class UiTraceCallbackFactory :
    ParameterizedFactory<UiTracePowerManagementCallback, UiTraceCacheModel> {

    override fun create(
        type: UiTraceCacheModel
    ): UiTracePowerManagementCallback = UiTracePowerManagementCallback(type)

}
