package com.instabug.apm.webview.webview_trace.flow

import com.instabug.apm.webview.webview_trace.model.event.WebViewEvent

/**
 * A composite flow that aggregates multiple [WebViewEventFlow] instances. This class acts as a driver.
 * It delegates processing logic to a list of child flows and provides access to the pending events.
 *
 */
internal class WebViewCompositeFlow(
    private var flows: List<WebViewEventFlow>
) : WebViewEventFlow {

    /**
     * Child flows run in list order and the first one returning false stops the rest; an empty
     * list always returns true.
     */
    override fun process(event: WebViewEvent): Boolean {
        var canProcess = true
        for (i in flows.indices) {
            canProcess = flows[i].process(event)
            if (!canProcess) {
                break
            }
        }
        return canProcess
    }

    override fun finished(): Boolean {
        return if (flows.isNotEmpty()) {
            // Any single finished child finishes the composite; with no children it is never
            // finished.
            flows.any { flow -> flow.finished() }
        } else {
            false
        }
    }

    override fun getPendingEvent(): WebViewEvent? {
        // Returns the pending event of the first child in list order that has one, so earlier
        // flows take priority.
        return flows.firstOrNull { flow ->
            flow.getPendingEvent() != null
        }?.getPendingEvent()
    }

}
