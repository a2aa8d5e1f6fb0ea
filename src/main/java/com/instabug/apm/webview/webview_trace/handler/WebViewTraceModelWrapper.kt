/*
 * Builds a single WebViewTraceModel from a stream of WebView events, gated by an event flow.
 * Events the flow accepts update the model, which is created from the first accepted initiation
 * event. Each call returns the flow's pending event, if any, for the caller to handle next. A
 * separate vitals flow decides when a web vitals listener should be registered.
 */
package com.instabug.apm.webview.webview_trace.handler

import com.instabug.apm.webview.webview_trace.flow.WebViewEventFlow
import com.instabug.apm.webview.webview_trace.model.WebViewTraceModel
import com.instabug.apm.webview.webview_trace.model.event.WebViewEvent
import com.instabug.apm.webview.webview_trace.model.event.WebViewLoadUrlEvent
import com.instabug.apm.webview.webview_trace.model.event.WebViewSizeReadyEvent
import com.instabug.apm.webview.webview_trace.model.event.WebViewTraceInitiationEvent
import com.instabug.apm.webview.webview_trace.model.event.WebViewVitalEvent
import java.util.HashMap

internal class WebViewTraceModelWrapper(
    private val flows: WebViewEventFlow,
    private val vitalsFlow: WebViewEventFlow,
) {

    /**
     * Stays null until an accepted WebViewTraceInitiationEvent arrives; only this class assigns
     * it.
     */
    var traceModel: WebViewTraceModel? = null
        private set

    /**
     * Rejected events change nothing, and accepted events that arrive before the model exists are
     * dropped; the pending event is returned either way.
     */
    fun handleEvent(event: WebViewEvent): WebViewEvent? {
        if (flows.process(event)) {
            if (traceModel == null && event is WebViewTraceInitiationEvent) {
                traceModel = WebViewTraceModel(uiTraceId = event.traceId, firstEventTimeCapture = event.timeCapture)
            }

            traceModel?.let { handleEvent(it, event) }
        }

        return flows.getPendingEvent()
    }

    private fun handleEvent(model: WebViewTraceModel, event: WebViewEvent) {
        // Only time-based events move the last timestamp, so the model spans from the first event
        // to the last timed one.
        if (event.isTimeBased) {
            model.lastEventTimeCapture = event.timeCapture
        }
        when (event) {
            is WebViewLoadUrlEvent -> handle(model, event)
            is WebViewVitalEvent -> handle(model, event)
            is WebViewSizeReadyEvent -> handle(model, event)
            else -> Unit
        }
    }

    private fun handle(model: WebViewTraceModel, event: WebViewLoadUrlEvent) {
        // The first URL wins; later load events do not overwrite it.
        if (model.url == null) model.url = event.url
    }

    private fun handle(model: WebViewTraceModel, event: WebViewVitalEvent) {
        // The map is created on the first vital; a repeated vital name replaces the earlier value.
        val vitals = model.vitals ?: HashMap<String, Double>().also { model.vitals = it }
        vitals[event.name] = event.value
    }

    private fun handle(model: WebViewTraceModel, event: WebViewSizeReadyEvent) {
        // The first resolved size wins; later size events are ignored.
        if (model.isSizeResolved().not()) {
            model.isFullScreen = event.isFullScreen
        }
    }

    /**
     * True once the vitals flow reports it has finished.
     */
    fun shouldRegisterWebVitalsListener(): Boolean = vitalsFlow.finished()

    // checks if the web view size has already been resolved for the current trace model. If the model
    // is null, returns false.
    fun isSizeResolved() = traceModel?.isSizeResolved() ?: false
}
