package com.instabug.apm.webview.webview_trace.flow

import com.instabug.apm.webview.webview_trace.model.event.WebViewTraceEvent

/**
 * Combines multiple [EventFlow] instances. Each event is passed to the flows in order
 * until one of them rejects it. The composite is complete when any flow is complete.
 * The result is the first non-null result from any flow in order.
 */
internal class CompositeFlow(
    private val flows: List<EventFlow>,
) : EventFlow {

    /**
     * An empty list of flows accepts every event, because the result starts as true.
     */
    override fun process(event: WebViewTraceEvent): Boolean {
        var result = true
        for (flow in flows) {
            result = flow.process(event)
            if (!result) break
        }
        return result
    }

    override fun isComplete(): Boolean = flows.any { it.isComplete() }

    /**
     * result() is called twice on the matching flow, so each flow's result must stay stable
     * between calls.
     */
    override fun result(): WebViewTraceEvent? = flows.firstOrNull { it.result() != null }?.result()
}
