package com.instabug.apm.compose.external_compose

/**
 * Configuration exposed to the external compose module.
 */
internal interface ExternalComposeConfigurationProvider {

    /**
     * True if custom compose layout tracking is enabled.
     */
    val composeCustomLayoutEnabled: Boolean
}
