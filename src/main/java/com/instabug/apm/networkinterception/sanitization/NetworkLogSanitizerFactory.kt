/*
 * Creates the listener-based sanitizer only when the repository holds a listener, network logging
 * is enabled and a mapper was supplied. Otherwise it returns null.
 */
package com.instabug.apm.networkinterception.sanitization

import com.instabug.apm.configuration.ApmConfigurationProvider
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.model.APMNetworkLog
import com.instabug.apm.networkinterception.repository.NetworkInterceptionRepository
import com.instabug.apm.sanitization.Sanitizer
import com.instabug.library.factory.Factory
import com.instabug.library.logging.listeners.networklogs.NetworkLogSnapshot
import com.instabug.library.map.Mapper

internal class NetworkLogSanitizerFactory(
    private val mapper: Mapper<APMNetworkLog, NetworkLogSnapshot>?,
    private val apmConfigurationProvider: ApmConfigurationProvider,
    private val networkInterceptionRepo: NetworkInterceptionRepository,
    private val logger: InternalLogger,
) : Factory<Sanitizer<APMNetworkLog>?> {

    override fun create(): Sanitizer<APMNetworkLog>? {
        // takeIf drops a present listener while network logging is disabled, and the flag is read
        // only when a listener exists.
        val listener = networkInterceptionRepo.networkLogListener
            ?.takeIf { apmConfigurationProvider.isNetworkLogEnabled }

        return if (listener != null && mapper != null) {
            NetworkLogSanitizer(listener, mapper, logger)
        } else {
            // Null here means no listener-based sanitization, and the chain factory still adds
            // this result to its chain.
            null
        }

    }
}
