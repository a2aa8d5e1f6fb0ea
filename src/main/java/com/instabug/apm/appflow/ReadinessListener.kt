/*
 * Reports whether stored app-flow data is ready: on each update the handler filters the given
 * session ids on the executor, and each ready session's item is notified through onReady.
 */
package com.instabug.apm.appflow

import com.instabug.apm.appflow.handler.AppFlowHandler
import com.instabug.apm.common.concurrent.reportError
import com.instabug.apm.v3_session_data_readiness.SessionDataReadinessState
import com.instabug.apm.v3_session_data_readiness.SessionReadinessItem
import java.util.concurrent.ExecutorService

internal class ReadinessListener(
    private val executor: ExecutorService,
    private val handler: AppFlowHandler,
) : SessionDataReadinessState {

    /**
     * Set to true once an update returns at least one ready session; no code in this class sets it
     * back to false.
     */
    private var ready = false

    override fun isReady(): Boolean = ready

    override fun onReadinessUpdated(readiness: Map<String, SessionReadinessItem>) {
        try {
            // get() blocks until the task finishes, so the flag and callbacks are settled when
            // this returns; an error from the task or the wait is reported, not thrown. A null
            // result from filterReady leaves everything unchanged.
            executor.submit {
                handler.filterReady(readiness.keys.toList())
                    ?.let { readySessions ->
                        if (readySessions.isNotEmpty()) {
                            ready = true
                        }
                        readySessions.forEach { sessionId ->
                            readiness[sessionId]?.onReady()
                        }
                    }

            }.get()
        } catch (e: Throwable) {
            e.reportError()
        }
    }
}
