/*
 * Exposes the compose custom layout flag by reading it from the compose spans configuration
 * provider each time it is accessed, so nothing is cached.
 */
package com.instabug.apm.compose.external_compose

import com.instabug.apm.compose.compose_spans.configuration.ComposeSpansConfigurationProvider

internal class ExternalComposeConfigurationProviderImpl(
    private val composeSpansConfigurationProvider: ComposeSpansConfigurationProvider
) : ExternalComposeConfigurationProvider {

    override val composeCustomLayoutEnabled: Boolean
        get() = composeSpansConfigurationProvider.composeCustomLayoutBEEnabled
}
