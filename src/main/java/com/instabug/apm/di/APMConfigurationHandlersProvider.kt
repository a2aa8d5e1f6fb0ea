/*
 * Supplies the APM configuration handlers in order, web view trace then app flow, skipping any
 * null one. The getter rebuilds the array on every invoke, so the locators are queried again each
 * time.
 */
package com.instabug.apm.di

import com.instabug.apm.appflow.di.AppFlowServiceLocator
import com.instabug.apm.configuration.ConfigurationHandler

internal class APMConfigurationHandlersProvider : Provider<Array<ConfigurationHandler>> {

    private val handlers: Array<ConfigurationHandler>
        get() = listOfNotNull(
            ServiceLocator.getWebViewTraceConfigurationHandler(),
            AppFlowServiceLocator.getConfigurationHandler()
        ).toTypedArray()

    override fun invoke(): Array<ConfigurationHandler> = handlers
}
