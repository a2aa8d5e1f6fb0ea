/*
 * Creates a new Handler on the main looper at each invoke, so work posted to it runs on the main
 * thread.
 */
package com.instabug.apm.screenloading.di

import android.os.Handler
import android.os.Looper
import com.instabug.apm.di.Provider

internal class MainThreadHandlerProvider : Provider<Handler> {
    override fun invoke(): Handler = Handler(Looper.getMainLooper())
}
