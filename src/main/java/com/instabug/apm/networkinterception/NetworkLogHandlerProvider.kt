/*
 * Works as a no-argument function that returns a NetworkLogHandler. It gets the handler from
 * ServiceLocator.createNetworkLogHandler on every call and keeps no state of its own.
 */
package com.instabug.apm.networkinterception

import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.handler.networklog.NetworkLogHandler

internal object NetworkLogHandlerProvider : () -> NetworkLogHandler {
    private fun getHandler(): NetworkLogHandler {
        return ServiceLocator.createNetworkLogHandler()
    }

    override fun invoke(): NetworkLogHandler {
        return getHandler()
    }
}
