/*
 * Fills a session cache model with the app-flow spans stored for a session id, capped at the
 * configured maximum. It also records in the model's limits object how many spans the cap removed.
 * When the limits object is null that bookkeeping is skipped, but the capped list is still
 * assigned to the model.
 */
package com.instabug.apm.appflow

import com.instabug.apm.appflow.configuration.AppFlowConfigurations
import com.instabug.apm.appflow.handler.AppFlowHandler
import com.instabug.apm.appflow.model.AppFlowSpan
import com.instabug.apm.cache.model.SessionCacheModel
import com.instabug.apm.cache.model.SessionLimitsModel
import com.instabug.apm.networking.mapping.sessions.SessionDataMapper

internal class AppFlowSessionMapper(
    private val handler: AppFlowHandler,
    private val configurationProvider: AppFlowConfigurations,
) : SessionDataMapper {

    override fun mapSessions(sessionId: String, sessionCacheModel: SessionCacheModel) {
        val sessions = handler.getSessions(sessionId)
        val limitedSessions = sessions.limitSessions(configurationProvider.getMaxSessions())

        sessionCacheModel.sessionLimits?.applyLimits(
            sessionsCountCandidatesAfterLimit = limitedSessions.size,
            sessionsCountCandidatesAfterSqliteQuery = sessions.size
        )
        sessionCacheModel.sessions = limitedSessions
    }

    private fun List<AppFlowSpan>.limitSessions(limit: Int): List<AppFlowSpan> {
        // Only a list longer than the limit is sorted newest-start-first and cut, so 5 spans with
        // limit 3 keep the 3 latest starts; otherwise takeIf yields null and the list is returned
        // as is.
        val sessions = takeIf { it.size > limit }
            ?.sortedWith(AppFlowModelComparator())
            ?.take(limit)

        return sessions ?: this
    }

    private fun SessionLimitsModel.applyLimits(
        sessionsCountCandidatesAfterLimit: Int,
        sessionsCountCandidatesAfterSqliteQuery: Int
    ) {
        // The fields change only when spans were cut: 5 queried and 3 kept sets sessionsCount to 5
        // and droppedSessions to 2.
        if (sessionsCountCandidatesAfterLimit < sessionsCountCandidatesAfterSqliteQuery) {
            val droppedByLimit = sessionsCountCandidatesAfterSqliteQuery - sessionsCountCandidatesAfterLimit

            this.sessionsCount = sessionsCountCandidatesAfterSqliteQuery
            this.droppedSessions = droppedByLimit
        }
    }

    class AppFlowModelComparator : Comparator<AppFlowSpan> {
        override fun compare(a: AppFlowSpan, b: AppFlowSpan): Int {
            // descending order
            return b.startTimeStampMu.compareTo(a.startTimeStampMu)
        }
    }
}
