/*
 * Creates a UserDefinedSanitizer only when the repository holds a synchronous listener, network
 * capture is enabled and a snapshot mapper was supplied. If any condition fails, create returns
 * null. With NetworkInterceptionRepositoryImpl the listener reads as null while an async sanitizer
 * is set, so that case also yields null. All conditions are checked again on each call.
 */
package com.instabug.apm.networkinterception.sanitization

import com.instabug.apm.configuration.APMConfigurationProvider
import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.model.APMNetworkLog
import com.instabug.apm.networkinterception.repository.NetworkInterceptionRepository
import com.instabug.apm.sanitization.Sanitizer
import com.instabug.library.factory.Factory
import com.instabug.library.logging.listeners.networklogs.NetworkLogSnapshot
import com.instabug.library.map.Mapper

internal class UserDefinedSanitizerFactory(
    private val apmNetworkLogNetworkSnapshotMapper: Mapper<APMNetworkLog, NetworkLogSnapshot>?,
    private val apmConfigurationProvider: APMConfigurationProvider,
    private val networkInterceptionRepo: NetworkInterceptionRepository,
    private val logger: Logger,
) : Factory<Sanitizer<APMNetworkLog>> {

    override fun create(): Sanitizer<APMNetworkLog>? {
        val syncSanitizer = networkInterceptionRepo.networkLogListener

        if (syncSanitizer == null) return null
        if (!apmConfigurationProvider.isNetworkEnabled()) return null
        // The elvis return smart-casts the nullable constructor parameter to a non-null mapper for
        // the constructor.
        val mapper = apmNetworkLogNetworkSnapshotMapper ?: return null

        return UserDefinedSanitizer(
            networkLogListener = syncSanitizer,
            logger = logger,
            mapper = mapper,
        )
    }
}
