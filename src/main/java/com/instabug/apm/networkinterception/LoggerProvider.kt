package com.instabug.apm.networkinterception

import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.logger.internal.InternalLogger

internal object LoggerProvider: () -> InternalLogger {
    /**
     * Resolved on every invoke, not cached by this object.
     */
    private fun getLogger(): InternalLogger{
        return ServiceLocator.createLogger()
    }

    override fun invoke(): InternalLogger {
        return getLogger()
    }
}
