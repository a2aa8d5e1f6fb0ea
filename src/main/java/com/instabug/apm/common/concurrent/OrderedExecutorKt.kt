@file:JvmName("OrderedExecutorKt")

package com.instabug.apm.common.concurrent

import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.util.reportAndLogError
import java.util.concurrent.ExecutionException

/**
 * Common prefix for ordered executor error messages, naming the current thread.
 */
private val sharedOrderedExecutorErrorMessage: String
    get() = "ordered executor(${Thread.currentThread().name})"

/**
 * Interruption is only logged, while every other throwable is also reported as a non-fatal.
 */
fun Throwable.checkAndReportError() {
    val e = this
    val apmLogger = ServiceLocator.getApmLogger()
    // ExecutionException must be matched before the catch-all so its message is labelled as an
    // execution error.
    when (e) {
        is InterruptedException ->
            apmLogger.logSDKProtected("$sharedOrderedExecutorErrorMessage has been interrupted")
        is ExecutionException ->
            apmLogger.reportAndLogError("$sharedOrderedExecutorErrorMessage encountered execution error: ${e.message}", e)
        is OutOfMemoryError ->
            apmLogger.reportAndLogError("$sharedOrderedExecutorErrorMessage encountered an OOM error", e)
        else ->
            apmLogger.reportAndLogError("$sharedOrderedExecutorErrorMessage encountered an error ${e.message}", e)
    }
}
