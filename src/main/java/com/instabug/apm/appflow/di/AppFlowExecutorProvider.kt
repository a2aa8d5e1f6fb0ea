/*
 * Supplies the executor service from AppFlowServiceLocator, fetched again on every call.
 */
package com.instabug.apm.appflow.di

import com.instabug.apm.di.Provider
import java.util.concurrent.ExecutorService

internal class AppFlowExecutorProvider: Provider<ExecutorService> {
    override fun invoke(): ExecutorService {
        return AppFlowServiceLocator.getAppFlowExecutor()
    }
}
