/*
 * Lazily builds and caches a single external compose configuration provider, using double-checked
 * locking on the shared service locator lock; it stays null while the compose spans configuration
 * provider is unavailable.
 */
package com.instabug.apm.compose.external_compose

import com.instabug.apm.compose.compose_spans.ComposeSpansServiceLocator
import com.instabug.apm.di.ServiceLocator

/**
 * Lazily constructs the [ExternalComposeConfigurationProvider] backed by the compose spans configuration.
 */
internal object ExternalComposeServiceLocator {

    @Volatile
    private var _configurationProvider: ExternalComposeConfigurationProvider? = null

    val configurationProvider: ExternalComposeConfigurationProvider?
        get() {
            return _configurationProvider ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
                _configurationProvider ?: createConfigurationsProvider()
            }
        }

    private fun createConfigurationsProvider(): ExternalComposeConfigurationProviderImpl? {
        // A null delegate returns null without caching anything, so each later access retries
        // creation.
        val delegate = ComposeSpansServiceLocator.getConfigurationProvider() ?: return null
        return ExternalComposeConfigurationProviderImpl(delegate).also {
            _configurationProvider = it
        }
    }
}
