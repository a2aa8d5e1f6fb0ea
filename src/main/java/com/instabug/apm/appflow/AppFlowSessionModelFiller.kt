package com.instabug.apm.appflow

import com.instabug.apm.appflow.configuration.AppFlowConfigurationProvider
import com.instabug.apm.appflow.handler.AppFlowHandler
import com.instabug.apm.appflow.model.AppFlowCacheModel
import com.instabug.apm.cache.model.SessionCacheModel
import com.instabug.apm.cache.model.SessionMetaData
import com.instabug.apm.networking.mapping.sessions.SessionModelFiller

/**
 * [AppFlowSessionModelFiller] is responsible for enriching session models only with AppFlow data.
 * It fetches and trims AppFlow events based on the request limit and cross-updates the session metadata
 * with totals and drop statistics.
 *
 * It is initialized with a [AppFlowHandler] for retrieving cached AppFlow records
 * At runtime, do not trust this filler to fill all the session model fields
 * unless you're sure that all filler's are associated to the session model
 */
internal class AppFlowSessionModelFiller(
    private val handler: AppFlowHandler,
    private val configurationProvider: AppFlowConfigurationProvider
) : SessionModelFiller {
    override fun fill(
        sessionId: String,
        sessionCacheModel: SessionCacheModel
    ) {
        val cachedAppFlows = handler.get(sessionId)
        val appFlows = getTrimmedAppFlows(cachedAppFlows, configurationProvider.requestLimit)
        updateSessionMetadataIfPossible(
            sessionCacheModel.sessionMetaData,
            appFlows.size,
            cachedAppFlows.size
        )

        // Assigned after the metadata update so both reflect the same trimmed list.
        sessionCacheModel.appFlows = appFlows
    }

    private fun getTrimmedAppFlows(
        appFlows: List<AppFlowCacheModel>,
        requestLimit: Int
    ) = if (appFlows.size > requestLimit) {
        // Keeps the newest flows: sorting by start time descending before taking requestLimit
        // drops the oldest ones, e.g. 7 flows with limit 5 keeps the 5 latest.
        appFlows
            .sortedByDescending { it.startTimeStampMicro }
            .take(requestLimit)
    } else appFlows

    /**
     * Metadata is touched only when trimming dropped something, so untrimmed sessions keep
     * whatever totals they already had.
     */
    private fun updateSessionMetadataIfPossible(
        sessionMetaData: SessionMetaData?,
        trimmedSize: Int,
        originalSize: Int
    ) = sessionMetaData.takeIf { trimmedSize < originalSize }?.let {
        it.appFlowTotalCount = originalSize
        // Example: 7 cached flows and 5 kept gives a total of 7 and 2 dropped by the request
        // limit.
        it.appFlowDroppedCountRequestLimit = originalSize - trimmedSize
    }

}
