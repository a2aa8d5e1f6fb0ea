// Stand-in for the core SDK (com.instabug.library), which can't be had: the SDK's non-fatal reporter. Reports are logged; it
// never throws.
package com.instabug.library.diagnostics

import android.util.Log

object IBGDiagnostics {
    private const val TAG = "IBG-Diagnostics"

    @JvmStatic
    fun reportNonFatal(throwable: Throwable, message: String?) {
        runCatching { Log.w(TAG, "Non-fatal: $message", throwable) }
    }

    @JvmStatic
    fun reportNonFatalAndLog(throwable: Throwable, message: String?, tag: String) {
        runCatching { Log.e(tag, message.toString(), throwable) }
    }
}
