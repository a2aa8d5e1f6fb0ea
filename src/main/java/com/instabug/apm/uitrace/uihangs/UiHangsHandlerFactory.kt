/*
 * Factory that hands out the UiHangHandler from UiTracesServiceLocator, so how the instance is
 * built and whether it is shared are decided there.
 */
package com.instabug.apm.uitrace.uihangs

import android.os.Build
import androidx.annotation.RequiresApi
import com.instabug.apm.uitrace.di.UiTracesServiceLocator
import com.instabug.library.factory.Factory

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
internal class UiHangsHandlerFactory : Factory<UiHangHandler> {
    override fun create(): UiHangHandler {
        return UiTracesServiceLocator.getUiHangHandler()
    }
}
