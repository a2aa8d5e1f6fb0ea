/*
 * Builds a UiTracePowerManagementCallback bound to the given UiTraceCacheModel through the
 * single-argument ParameterizedFactory interface.
 */
package com.instabug.apm.uitrace

import com.instabug.apm.cache.model.UiTraceCacheModel
import com.instabug.library.factory.ParameterizedFactory

internal class UiTracePowerManagementCallbackFactory : ParameterizedFactory<UiTracePowerManagementCallback, UiTraceCacheModel> {
    override fun create(type: UiTraceCacheModel): UiTracePowerManagementCallback {
        return UiTracePowerManagementCallback(type)
    }

}
