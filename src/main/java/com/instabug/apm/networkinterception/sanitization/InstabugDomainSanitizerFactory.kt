/*
 * Builds a sanitizer that strips configured query parameters from requests to the Instabug and APM
 * domains. It builds none when sanitization is off.
 */
package com.instabug.apm.networkinterception.sanitization

import com.instabug.apm.model.APMNetworkLog
import com.instabug.apm.networkinterception.configuration.NetworkInterceptionConfiguration
import com.instabug.apm.sanitization.Sanitizer
import com.instabug.library.factory.Factory
import com.instabug.library.networkv2.utils.IBGDomainProvider

internal class InstabugDomainSanitizerFactory(
    private val interceptionConfig: NetworkInterceptionConfiguration?,
    private val domainProvider: IBGDomainProvider,
) : Factory<Sanitizer<APMNetworkLog>?> {

    override fun create(): Sanitizer<APMNetworkLog>? {
        val config = interceptionConfig
        // A null config, or a null or false flag, falls to else and yields null. In the true
        // branch config is known to be non-null, so its queries are read without a null check.
        return when (config?.isSanitizationEnabled) {
            true -> {
                QueryParamSanitizer(
                    setOf(
                        domainProvider.instabugDomain,
                        domainProvider.apmDomain
                    ),
                    config.sanitizationQueries
                )
            }
            else -> null
        }
    }
}
