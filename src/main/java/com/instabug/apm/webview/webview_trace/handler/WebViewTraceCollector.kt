/*
 * Builds one WebView trace model from a stream of events filtered by an EventFlow. processEvent
 * applies accepted events to the model, creating it on the first timed event, and always returns
 * the flow's next event to the caller. A separate flow reports whether vitals are enabled.
 */
package com.instabug.apm.webview.webview_trace.handler

import com.instabug.apm.webview.webview_trace.flow.EventFlow
import com.instabug.apm.webview.webview_trace.model.WebViewTraceModel
import com.instabug.apm.webview.webview_trace.model.event.EnabledEvent
import com.instabug.apm.webview.webview_trace.model.event.NamedMetricEvent
import com.instabug.apm.webview.webview_trace.model.event.TimedWebViewEvent
import com.instabug.apm.webview.webview_trace.model.event.UrlTimedEvent
import com.instabug.apm.webview.webview_trace.model.event.WebViewTraceEvent

internal class WebViewTraceCollector(
    private val flows: EventFlow,
    private val vitalsFlow: EventFlow
) {

    var trace: WebViewTraceModel? = null
        private set

    private fun applyToTrace(trace: WebViewTraceModel, event: WebViewTraceEvent) {
        // Only finished events move lastEventTimeCapture, so the trace's end time is that of the
        // latest finished event.
        if (event.isFinished()) {
            trace.lastEventTimeCapture = event.timeCapture
        }

        when (event) {
            is UrlTimedEvent -> applyUrlEvent(trace, event)
            is NamedMetricEvent -> applyMetricEvent(trace, event)
            is EnabledEvent -> applySizeEvent(trace, event)
            else -> Unit
        }
    }

    private fun applyUrlEvent(trace: WebViewTraceModel, event: UrlTimedEvent) {
        // The first non-null URL wins; later page URLs do not replace it.
        if (trace.url == null) {
            trace.url = event.url
        }
    }

    private fun applyMetricEvent(trace: WebViewTraceModel, event: NamedMetricEvent) {
        val vitals = trace.vitals ?: HashMap<String, Any>().also { trace.vitals = it }
        // A metric reported twice keeps its last value, e.g. cls 0.1 then cls 0.3 leaves 0.3.
        vitals[event.name] = event.value
    }

    private fun applySizeEvent(trace: WebViewTraceModel, event: EnabledEvent) {
        // The size state is written only while hasFullScreen() is false.
        if (!trace.hasFullScreen()) {
            trace.fullScreen = event.isEnabled()
        }
    }

    fun processEvent(event: WebViewTraceEvent): WebViewTraceEvent? {
        if (flows.accepts(event)) {
            // Only a TimedWebViewEvent can start a trace. Other accepted events before it are
            // discarded.
            if (trace == null && event is TimedWebViewEvent) {
                trace = WebViewTraceModel(
                    uiTraceId = event.traceId,
                    firstEventTimeCapture = event.timeCapture
                )
            }

            trace?.let { model ->
                applyToTrace(model, event)
            }
        }
        // Returned whether or not the event was accepted and whether or not a trace exists.
        return flows.nextEvent()
    }

    fun isVitalsEnabled(): Boolean {
        return vitalsFlow.isEnabled()
    }

    fun isSizeResolved(): Boolean {
        // Before any trace exists this reports false.
        return trace?.hasFullScreen() ?: false
    }

}
