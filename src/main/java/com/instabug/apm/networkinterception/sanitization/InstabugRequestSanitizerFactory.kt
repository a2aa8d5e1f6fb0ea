/*
 * Builds the Instabug-domain request sanitizer only when a configuration provider is present and
 * keyword sanitization is enabled. In every other case create returns null. The domain set is the
 * Instabug and APM domains from IBGDomainProvider's static getters. The keywords come from the
 * configuration and are read again on each call.
 */
package com.instabug.apm.networkinterception.sanitization

import com.instabug.apm.model.APMNetworkLog
import com.instabug.apm.networkinterception.configuration.NetworkInterceptionConfigurationProvider
import com.instabug.apm.sanitization.Sanitizer
import com.instabug.library.factory.Factory
import com.instabug.library.networkv2.utils.IBGDomainProvider

internal class InstabugRequestSanitizerFactory(
    private val networkConfigurationProvider: NetworkInterceptionConfigurationProvider?,
    private val domainProvider: IBGDomainProvider,
) : Factory<Sanitizer<APMNetworkLog>> {

    override fun create(): Sanitizer<APMNetworkLog>? {
        // Copying the property into a local lets the null check smart-cast config for the calls
        // that follow.
        val config = networkConfigurationProvider
        return if (config != null && config.isKeywordSanitizationEnabled()) {
            InstabugRequestSanitizer(
                instabugDomains = setOf(
                    IBGDomainProvider.getInstabugDomain(),
                    IBGDomainProvider.getAPMDomain()
                ),
                sanitizationQueries = config.getIBGSanitizationKeywords()
            )
        } else {
            null
        }
    }
}
