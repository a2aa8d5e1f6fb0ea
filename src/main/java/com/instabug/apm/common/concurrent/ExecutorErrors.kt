/*
 * Routes a throwable from executor work to logging and diagnostics by its type. An interruption
 * only logs a warning, while execution errors, out-of-memory errors and anything else are logged
 * as errors and also reported as non-fatal, all through reportError.
 */
package com.instabug.apm.common.concurrent

import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.library.diagnostics.IBGDiagnostics
import java.util.concurrent.ExecutionException

abstract class ExecutorErrors {

    companion object {

        /**
         * Uses the current thread's name, so the message names whichever thread calls reportError.
         */
        private fun describeExecutor(): String = "ordered executor(${Thread.currentThread().name})"

        private fun handleError(e: Throwable) {
            val logger = ServiceLocator.getApmLogger()
            when (e) {
                is InterruptedException -> logger.logWarning(describeExecutor() + " has been interrupted")
                is ExecutionException -> logAndReport(
                    logger,
                    "${describeExecutor()} encountered execution error: ${e.message}",
                    e
                )

                is OutOfMemoryError -> logAndReport(
                    logger,
                    "${describeExecutor()} encountered an OOM error",
                    e
                )

                else -> logAndReport(
                    logger,
                    "${describeExecutor()} encountered an error ${e.message}",
                    e
                )
            }
        }


        /**
         * The same message text goes to the error log and to the non-fatal report.
         */
        private fun logAndReport(logger: InternalLogger, message: String, e: Throwable) {
            logger.logError(message, e)
            IBGDiagnostics.reportNonFatal(e, message)
        }

        fun reportError(e: Throwable) {
            handleError(e)
        }
    }
}
