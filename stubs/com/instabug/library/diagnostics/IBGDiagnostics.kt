// Stand-in for the core SDK (com.instabug.library), which can't be had: the SDK's non-fatal reporter. Reports are logged and
// kept in memory (the last [MAX_KEPT]) so tests can read them; it never throws.
package com.instabug.library.diagnostics

import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

object IBGDiagnostics {
    private const val TAG = "IBG-Diagnostics"
    const val MAX_KEPT = 200

    data class NonFatal(val throwable: Throwable, val message: String?, val tag: String?)

    private val reported = CopyOnWriteArrayList<NonFatal>()

    @JvmStatic
    fun reportNonFatal(throwable: Throwable, message: String?) {
        record(NonFatal(throwable, message, null))
        runCatching { Log.w(TAG, "Non-fatal: $message", throwable) }
    }

    @JvmStatic
    fun reportNonFatalAndLog(throwable: Throwable, message: String?, tag: String) {
        record(NonFatal(throwable, message, tag))
        runCatching { Log.e(tag, message.toString(), throwable) }
    }

    /** What was reported so far, oldest first. */
    @JvmStatic
    fun getReported(): List<NonFatal> = reported.toList()

    @JvmStatic
    fun clearReported() = reported.clear()

    private fun record(nonFatal: NonFatal) {
        reported.add(nonFatal)
        while (reported.size > MAX_KEPT) reported.removeAt(0)
    }
}
