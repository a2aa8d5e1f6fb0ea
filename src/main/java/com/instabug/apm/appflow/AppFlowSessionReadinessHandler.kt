/*
 * Marks sessions as not ready when AppFlow still reports them unready, so their data is held back.
 * The work runs on the executor, but the caller waits for it to finish. Failures are reported
 * rather than thrown.
 */
package com.instabug.apm.appflow

import com.instabug.apm.appflow.handler.AppFlowHandler
import com.instabug.apm.common.concurrent.checkAndReportError
import com.instabug.apm.v3_session_data_readiness.APMSessionReadinessHandler
import com.instabug.apm.v3_session_data_readiness.SessionReadiness
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService

internal class AppFlowSessionReadinessHandler(
    private val executor: ExecutorService,
    private val handler: AppFlowHandler
) : APMSessionReadinessHandler {
    /**
     * Set once any call finds an unready session, and never cleared here.
     */
    private var _hasBlockedSessions = false
    override fun handle(readiness: Map<String, SessionReadiness>) {
        runCatching {
            // get() blocks until the check finishes, so the readiness entries are updated before
            // handle returns.
            executor.submit(Callable {
                handler.filterUnReadyCoreSessionIds(readiness.keys.toList())
                    ?.also { if (it.isNotEmpty()) _hasBlockedSessions = true }
                    ?.forEach {
                        // Ids missing from the map are skipped by the safe call.
                        readiness[it]?.markAsNotReady()
                    }
            }).get()
        }.onFailure { it.checkAndReportError() }
    }

    override val hasBlockedSessions: Boolean get() = _hasBlockedSessions
}
