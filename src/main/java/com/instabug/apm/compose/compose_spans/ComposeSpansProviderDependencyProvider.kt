/*
 * Returns the span configuration provider from the service locator on every invocation. The result
 * may be null.
 */
package com.instabug.apm.compose.compose_spans

import com.instabug.apm.compose.compose_spans.configuration.ComposeSpansConfigurationProvider
import com.instabug.apm.di.Provider

internal class ComposeSpansProviderDependencyProvider :
    Provider<ComposeSpansConfigurationProvider?> {

    override fun invoke():
            ComposeSpansConfigurationProvider? =
        ComposeSpansServiceLocator.getConfigurationProvider()
}
