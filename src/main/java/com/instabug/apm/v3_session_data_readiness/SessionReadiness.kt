/*
 * Per-session readiness flag that starts true and can only be switched to false.
 */
package com.instabug.apm.v3_session_data_readiness

internal class SessionReadiness {

    var isReady = true
        private set

    fun markAsNotReady() {
        isReady = false
    }

}
