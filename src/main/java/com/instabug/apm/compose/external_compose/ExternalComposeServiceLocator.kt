package com.instabug.apm.compose.external_compose

import com.instabug.apm.compose.compose_spans.ComposeSpansLocator
import com.instabug.apm.di.ServiceLocator

/**
 * Lazily constructs the [ExternalComposeConfigurationProvider] backed by the compose spans configuration.
 */
internal object ExternalComposeServiceLocator {

    @Volatile
    private var _configurationProvider: ExternalComposeConfigurationProvider? = null

    val configurationProvider: ExternalComposeConfigurationProvider?
        get() {
            // Double-checked locking on the shared service locator lock; the volatile field lets
            // later reads skip the lock once set.
            return _configurationProvider ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
                _configurationProvider ?: createConfigurationsProvider()
            }
        }

    private fun createConfigurationsProvider(): ComposeSpansConfigurationAdapter? {
        // Returns null without caching when compose spans configuration is absent, so later reads
        // retry.
        val delegate = ComposeSpansLocator.configuration ?: return null
        return ComposeSpansConfigurationAdapter(delegate).also {
            _configurationProvider = it
        }
    }
}
