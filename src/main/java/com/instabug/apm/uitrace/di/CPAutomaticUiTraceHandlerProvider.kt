/*
 * Supplies the CP automatic UI trace handler by delegating each invoke to UiTracesServiceLocator;
 * the result is non-null, and use needs API 16 or above.
 */
package com.instabug.apm.uitrace.di

import android.os.Build
import androidx.annotation.RequiresApi
import com.instabug.apm.di.Provider
import com.instabug.apm.uitrace.handler.CPAutomaticUiTracesHandlerImpl

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
internal class CPAutomaticUiTraceHandlerProvider : Provider<CPAutomaticUiTracesHandlerImpl> {
    override fun invoke(): CPAutomaticUiTracesHandlerImpl {
        return UiTracesServiceLocator.createCPAutomaticUiTraceHandler()
    }
}
