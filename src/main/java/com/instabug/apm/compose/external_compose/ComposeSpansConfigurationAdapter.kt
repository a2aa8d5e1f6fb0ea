/*
 * Adapts the compose spans configuration provider to the external compose interface, reading the
 * custom layout flag from it on every access.
 */
package com.instabug.apm.compose.external_compose

import com.instabug.apm.compose.compose_spans.configuration.ComposeConfigurationProvider

internal class ComposeSpansConfigurationAdapter(
    private val composeSpansConfigurationProvider: ComposeConfigurationProvider
) : ExternalComposeConfigurationProvider {

    override val composeCustomLayoutEnabled: Boolean
        get() = composeSpansConfigurationProvider.isComposeCustomLayoutEnabled
}
