/*
 * Single-method contract for sending a session sync notification.
 */
package com.instabug.apm.v3_session_data_readiness

internal interface APMV3SessionSyncNotifier {
    fun invoke()
}
