/*
 * Lets a component veto readiness by marking entries of the shared map as not ready.
 */
package com.instabug.apm.v3_session_data_readiness

internal typealias SessionReadinessMap = Map<String, SessionReadiness>

internal interface APMSessionReadinessHandler {
    val hasBlockedSessions: Boolean
    fun handle(readiness: SessionReadinessMap)
}
