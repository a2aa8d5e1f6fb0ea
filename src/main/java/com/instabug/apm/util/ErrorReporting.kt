/*
 * Logs an SDK error with its stack trace, then reports the same throwable and description as a
 * non-fatal diagnostic; Java callers can use the two-argument function instead of the extension.
 */
@file:JvmName("ErrorReporting")

package com.instabug.apm.util

import com.instabug.apm.logger.internal.Logger
import com.instabug.library.diagnostics.IBGDiagnostics

fun Logger.reportAndLogError(errorDescription: String, t: Throwable) {
    logSDKErrorWithStackTrace(errorDescription, t)
    IBGDiagnostics.reportNonFatal(t, errorDescription)
}

@JvmName("reportAndLogErrorWith")
fun reportAndLogError(logger: Logger, errorDescription: String, t: Throwable) =
    logger.reportAndLogError(errorDescription, t)
