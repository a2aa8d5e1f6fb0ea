package com.instabug.apm.logger

import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.logger.internal.Logger

/**
 * Static access to the APM [Logger] for code that has no logger of its own; every call goes to the
 * logger the ServiceLocator provides at that moment, so the configured log level applies.
 */
object APMLogger {

    private val logger: Logger
        get() = ServiceLocator.getApmLogger()

    @JvmStatic
    fun logSDKWarning(message: String) {
        logger.logSDKWarning(message)
    }

    @JvmStatic
    fun logSDKProtected(message: String) {
        logger.logSDKProtected(message)
    }

    @JvmStatic
    fun e(message: String) {
        logger.e(message)
    }

    @JvmStatic
    fun i(message: String) {
        logger.i(message)
    }
}
