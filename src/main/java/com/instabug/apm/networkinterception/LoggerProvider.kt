/*
 * Supplies a Logger each time it is invoked by asking ServiceLocator.createLogger for one; this
 * object keeps no state.
 */
package com.instabug.apm.networkinterception

import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.logger.internal.Logger

internal object LoggerProvider: () -> Logger {
    private fun getLogger(): Logger{
        return ServiceLocator.createLogger()
    }

    override fun invoke(): Logger {
        return getLogger()
    }
}
