/*
 * Supplies the custom UI trace handler's activity callbacks from ServiceLocator on each invoke;
 * callers must handle a null result, and use needs API 16 or above.
 */
package com.instabug.apm.uitrace.di

import android.os.Build
import androidx.annotation.RequiresApi
import com.instabug.apm.di.Provider
import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.uitrace.activitycallbacks.APMUiTraceActivityCallbacks

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
internal class CustomUiTraceHandlerActivityCallbacksProvider  : Provider<APMUiTraceActivityCallbacks?> {
    override fun invoke(): APMUiTraceActivityCallbacks? {
        return ServiceLocator.getCustomUiTraceHandlerActivityCallbacks()
    }
}
