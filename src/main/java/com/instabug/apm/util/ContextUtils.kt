package com.instabug.apm.util

import android.content.Context
import com.instabug.apm.di.ServiceLocator

/**
 * Falls back to the given context itself when its applicationContext is null. The result is null
 * only when neither that nor the ServiceLocator yields a context.
 */
object ContextUtils {

    /**
     * The application context of the given context; without a context, the one the ServiceLocator
     * holds at the time of the call.
     */
    @JvmStatic
    fun resolve(context: Context?): Context? =
        context?.let { it.applicationContext ?: it } ?: ServiceLocator.getAppContext()
}
