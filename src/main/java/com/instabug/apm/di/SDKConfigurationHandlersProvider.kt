/*
 * Supplies the SDK configuration handlers, at most the compose spans one. The array is computed
 * once on first invoke and reused, so later changes in the locator are not seen.
 */
package com.instabug.apm.di

import com.instabug.apm.compose.compose_spans.ComposeSpansServiceLocator
import com.instabug.apm.configuration.ConfigurationHandler

internal class SDKConfigurationHandlersProvider : Provider<Array<ConfigurationHandler>> {

    private val handlers: Array<ConfigurationHandler> by lazy {
        listOfNotNull(
            ComposeSpansServiceLocator.getComposeSpansConfigurationHandler()
        ).toTypedArray()
    }

    override fun invoke(): Array<ConfigurationHandler> = handlers
}
