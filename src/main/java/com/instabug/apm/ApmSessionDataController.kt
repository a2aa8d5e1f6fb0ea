/*
 * For a list of core session ids, loads the matching APM sessions and fills each model in place
 * with every kind of record stored for it. The filled models are then mapped into IBGSessionData
 * keyed by session. Dropping deletes the APM sessions by the same core ids. The extra fillers are
 * obtained from the Provider on each fill call, not held.
 */
package com.instabug.apm

import com.instabug.apm.cache.model.SessionCacheModel
import com.instabug.apm.di.Provider
import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.networking.mapping.sessions.SessionModelFiller
import com.instabug.library.model.v3Session.IBGSessionData
import com.instabug.library.sessionV3.providers.FeatureSessionDataController

/**
 * Hands the core the APM data of its V3 sessions: each stored session is filled with its records,
 * then mapped by [com.instabug.apm.networking.mapping.sessions.SessionMapper.toSessionData].
 */
internal class ApmSessionDataController(
    private val sessionModelFillers: Provider<Array<SessionModelFiller>>
) : FeatureSessionDataController {

    override fun collectSessionsData(sessionIds: List<String>): Map<String, IBGSessionData> {
        val sessions = ServiceLocator.getSessionHandler().getSessionsByCoreIds(sessionIds)
        // Filling mutates the loaded models, so it must finish before the mapper reads them on the
        // next line.
        sessions.forEach { fill(it) }
        return ServiceLocator.getSessionsMapper().toSessionData(sessions)
    }

    override fun dropSessionsData(sessionIds: List<String>) {
        ServiceLocator.getSessionHandler().deleteSessionsByCoreIds(sessionIds)
    }

    /**
     * Every lookup uses the APM session id taken from the model, not the core id the caller
     * passed. Handlers reached with ?. may be absent, and their fields are then set to null. The
     * extra fillers run last, so they see every field assigned above.
     */
    private fun fill(session: SessionCacheModel) {
        val id = session.id
        session.sessionMetaData = ServiceLocator.getSessionMetaDataCacheHandler()?.getSessionMetaData(id)
        session.appLaunches = ServiceLocator.getAppLaunchesHandler().getAppLaunchesForSession(id)
        session.networkLogs = ServiceLocator.getNetworkLogHandler().getEndedNetworkLogsForSession(id)
        session.executionTraces = ServiceLocator.getExecutionTracesHandler().getExecutionTracesForSession(id)
        session.uiTraces = ServiceLocator.getUiTraceCacheHandler().getUiTracesForSession(id)
        session.experiments = ServiceLocator.getExperimentHandler()?.getSessionExperimentsAsync(id)
        session.fragmentSpans = ServiceLocator.getFragmentSpansHandler()?.getFragmentsForSession(id)
        sessionModelFillers().forEach { it.fill(id, session) }
    }
}
