/*
 * Carries one named vital with a numeric value. It is not time-based and does not terminate the
 * trace unless a copy overrides that. Copies keep both name and value, while the base class counts
 * copies.
 */
package com.instabug.apm.webview.webview_trace.model.event

import com.instabug.apm.model.EventTimeMetricCapture

class WebViewVitalEvent : WebViewEvent {
    val name: String
    val value: Double

    /**
     * The default timeCapture is created per event when the caller omits one; isTimeBased is fixed
     * false.
     */
    constructor(
        name: String,
        value: Double,
        timeCapture: EventTimeMetricCapture = EventTimeMetricCapture(),
        copyCount: Int = 0
    ) : super(
        id = 10,
        timeCapture = timeCapture,
        isTermination = false,
        isTimeBased = false,
        copyCount = copyCount
    ) {
        this.name = name
        this.value = value
    }

    override fun copy(isTerminationOverride: Boolean?): WebViewVitalEvent {
        return WebViewVitalEvent(this, isTerminationOverride)
    }

    constructor(
        from: WebViewVitalEvent,
        isTerminationOverride: Boolean?
    ) : super(from, isTerminationOverride) {
        // name and value pass unchanged to every copy.
        name = from.name
        value = from.value
    }
}
