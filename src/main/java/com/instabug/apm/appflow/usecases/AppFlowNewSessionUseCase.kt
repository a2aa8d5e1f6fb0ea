/*
 * When the configuration is enabled, this passes the current and previous session ids to the flow
 * handler. The handler first records the current session, then trims and updates counts using both
 * ids. Afterwards, if a sync notifier exists and the readiness handler reports blocked sessions,
 * the notifier is invoked. If either optional dependency is null, no notification happens.
 */
package com.instabug.apm.appflow.usecases

import com.instabug.apm.appflow.configuration.AppFlowConfigurationProvider
import com.instabug.apm.appflow.handler.AppFlowHandler
import com.instabug.apm.v3_session_data_readiness.APMSessionReadinessHandler
import com.instabug.apm.v3_session_data_readiness.APMV3SessionSyncNotifier
import com.instabug.library.model.common.Session

internal class AppFlowNewSessionUseCase(
    private val appFlowHandler: AppFlowHandler,
    private val configurations: AppFlowConfigurationProvider,
    private val appFlowSessionReadinessHandler: APMSessionReadinessHandler?,
    private val apmV3SessionSyncNotifier: APMV3SessionSyncNotifier?
) : UseCase<Pair<Session, Session?>, Unit> {

    override fun invoke(param: Pair<Session, Session?>) {
        param.takeIf { configurations.enabled }
            ?.let { it.first.id to it.second?.id }
            ?.let { (currentSessionId, previousSessionId) ->
                appFlowHandler.updateCurrentSession(currentSessionId)
                // previousSessionId is null when the pair's second session is null.
                appFlowHandler.trimAndUpdateCounts(currentSessionId, previousSessionId)
                notifyV3SessionReadinessIfHasBlockedSessions()
            }
    }

    private fun notifyV3SessionReadinessIfHasBlockedSessions() =
        apmV3SessionSyncNotifier
            ?.takeIf {
                hasBlockedSessions()
            }?.invoke()

    /**
     * A null readiness handler counts as having no blocked sessions.
     */
    private fun hasBlockedSessions() =
        appFlowSessionReadinessHandler?.hasBlockedSessions == true
}
