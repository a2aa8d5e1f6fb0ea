/*
 * Contract for a component that sets up its session readiness handler.
 */
package com.instabug.apm.v3_session_data_readiness

internal interface APMSessionReadinessManager {
    fun registerReadinessHandler()
}
