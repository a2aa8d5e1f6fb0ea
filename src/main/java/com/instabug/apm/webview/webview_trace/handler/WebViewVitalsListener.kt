/*
 * Turns vitals callbacks into named metric events and posts them to the repository on the
 * executor, all under one fixed trace id.
 */
package com.instabug.apm.webview.webview_trace.handler

import com.instabug.apm.webview.vital.VitalsListener
import com.instabug.apm.webview.webview_trace.model.event.NamedMetricEvent
import java.util.concurrent.Executor

internal class WebViewVitalsListener(
    private val traceId: Long,
    private val repository: TraceRepository,
    private val executor: Executor
) : VitalsListener {

    private fun postMetricEvent(event: NamedMetricEvent) {
        executor.execute {
            repository.addEvent(
                traceId,
                event
            )
        }
    }

    override fun onCls(value: Double) {
        postMetricEvent(NamedMetricEvent("cls", value))
    }

    override fun onFid(value: Double) {
        // The value is scaled by 1000 and stored under a _mus name, e.g. 2.5 becomes 2500.0; onLCP
        // scales the same way, while cls is stored unscaled.
        val durationInMicros = value * 1000
        postMetricEvent(NamedMetricEvent("fid_mus", durationInMicros))
    }

    override fun onLCP(value: Double) {
        val durationInMicros = value * 1000
        postMetricEvent(NamedMetricEvent("lcp_mus", durationInMicros))
    }
}
