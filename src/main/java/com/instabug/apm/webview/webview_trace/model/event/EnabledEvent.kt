/*
 * Records an on/off flag as a trace event that starts neither sticky nor finished; copies keep the
 * flag and follow the base copy rules.
 */
package com.instabug.apm.webview.webview_trace.model.event

import com.instabug.apm.model.EventTimeMetricCapture

internal class EnabledEvent : WebViewTraceEvent {

    private val enabled: Boolean

    constructor(
        enabled: Boolean,
        timeCapture: EventTimeMetricCapture = EventTimeMetricCapture(),
        depth: Int = 0,
    ) : super(11, timeCapture, false, false, depth) {
        this.enabled = enabled
    }

    /**
     * Copies the flag unchanged; stickiness and depth come from the base copy constructor.
     */
    constructor(from: EnabledEvent, sticky: Boolean?) : super(from, sticky) {
        this.enabled = from.enabled
    }

    fun isEnabled(): Boolean = enabled

    override fun copyWith(sticky: Boolean?): EnabledEvent = EnabledEvent(this, sticky)
}
