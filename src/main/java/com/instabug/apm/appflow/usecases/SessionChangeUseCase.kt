/*
 * When a session changes and app flows are enabled, passes the new session id to the handler and
 * then hands both the new and previous ids to updateSessionId. After that it fires the readiness
 * callback if the session data is ready.
 */
package com.instabug.apm.appflow.usecases

import com.instabug.apm.appflow.configuration.AppFlowConfigurations
import com.instabug.apm.appflow.handler.AppFlowHandler2
import com.instabug.apm.v3_session_data_readiness.SessionDataReadinessCallback
import com.instabug.apm.v3_session_data_readiness.SessionDataReadinessState
import com.instabug.library.model.common.Session

class SessionChangeUseCase(
    private val appFlowHandler: AppFlowHandler2,
    private val configurations: AppFlowConfigurations,
    private val sessionDataReadiness: SessionDataReadinessState?,
    private val onSessionDataReady: SessionDataReadinessCallback?
) : AppFlowUseCase<Pair<Session, Session?>, Unit> {

    override fun invoke(param: Pair<Session, Session?>) =
        param.takeIf { configurations.enabled }
            ?.run { Pair(first.id, second?.id) }
            ?.let { (currentSessionId, previousSessionId) ->
                appFlowHandler.setCurrentSessionId(currentSessionId)
                // previousSessionId is null when there was no previous session, and the callback
                // runs only after both handler calls return.
                appFlowHandler.updateSessionId(currentSessionId, previousSessionId)
                runReadinessCallback()
            } ?: Unit

    private fun runReadinessCallback() =
        onSessionDataReady
            ?.takeIf { isSessionDataReady() }
            ?.invoke()

    /**
     * A missing readiness state counts as not ready, so the callback is skipped.
     */
    private fun isSessionDataReady() = sessionDataReadiness?.isReady() == true
}
