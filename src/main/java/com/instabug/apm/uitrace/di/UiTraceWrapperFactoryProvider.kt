/*
 * Supplies a ParameterizedFactory typed on UiTraceWrapper and Long, fetched from
 * UiTracesServiceLocator on each invoke; the factory may be null, and use needs API 16 or above.
 */
package com.instabug.apm.uitrace.di

import android.os.Build
import androidx.annotation.RequiresApi
import com.instabug.apm.di.Provider
import com.instabug.apm.uitrace.UiTraceWrapper
import com.instabug.library.factory.ParameterizedFactory

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
internal class UiTraceWrapperFactoryProvider : Provider<ParameterizedFactory<UiTraceWrapper, Long>?> {
    override fun invoke(): ParameterizedFactory<UiTraceWrapper, Long>? {
        return UiTracesServiceLocator.getWrapperFactory()
    }
}
