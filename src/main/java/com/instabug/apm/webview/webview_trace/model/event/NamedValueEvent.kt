/*
 * Carries a named numeric measurement inside a WebView trace. It starts neither sticky nor
 * finished, and copies keep name and value while the base rules set stickiness and depth.
 */
package com.instabug.apm.webview.webview_trace.model.event

import com.instabug.apm.model.EventTimeMetricCapture

internal class NamedValueEvent : WebViewTraceEvent {

    val name: String
    val value: Double

    constructor(
        name: String,
        value: Double,
        timeCapture: EventTimeMetricCapture = EventTimeMetricCapture(),
        depth: Int = 0,
    ) : super(10, timeCapture, false, false, depth) {
        this.name = name
        this.value = value
    }

    /**
     * Name and value pass straight from the source, unchanged.
     */
    constructor(from: NamedValueEvent, sticky: Boolean?) : super(from, sticky) {
        this.name = from.name
        this.value = from.value
    }

    override fun copyWith(sticky: Boolean?): NamedValueEvent = NamedValueEvent(this, sticky)
}
