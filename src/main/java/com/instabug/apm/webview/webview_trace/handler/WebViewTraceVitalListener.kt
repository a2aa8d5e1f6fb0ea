/*
 * Turns web vital callbacks for one web view trace into WebViewVitalEvent objects. Each event is
 * handed to the repository on the injected executor, tagged with the trace id the listener was
 * built with.
 */
package com.instabug.apm.webview.webview_trace.handler

import com.instabug.apm.webview.vital.InstabugWebVitalsEventListener
import com.instabug.apm.webview.webview_trace.model.event.WebViewVitalEvent
import java.util.concurrent.Executor

internal class WebViewTraceVitalListener(
    private val webViewTraceId: Long,
    private val repository: WebViewTraceRepository,
    private val executor: Executor
) : InstabugWebVitalsEventListener {
    private fun dispatchVitalEvent(event: WebViewVitalEvent) {
        // The repository call runs on the executor rather than the caller's thread, so the order
        // in which events are handled depends on that executor.
        executor.execute {
            repository.handleEvent(webViewTraceId, event)
        }
    }

    override fun onCls(value: Double) {
        val event = WebViewVitalEvent("cls", value = value)
        dispatchVitalEvent(event)
    }

    override fun onFid(value: Double) {
        // The value is multiplied by 1000, so 0.25 is stored as 250. CLS is passed through
        // unchanged.
        val event = WebViewVitalEvent("fid_mus", value = value * 1e3)
        dispatchVitalEvent(event)
    }

    override fun onLCP(value: Double) {
        val event = WebViewVitalEvent("lcp_mus", value = value * 1e3)
        dispatchVitalEvent(event)
    }
}
