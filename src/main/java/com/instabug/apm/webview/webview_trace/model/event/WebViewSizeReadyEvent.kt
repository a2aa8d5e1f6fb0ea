/*
 * Reports whether the webview is full screen. It is marked non-terminating and not time-based.
 * Copies keep the flag, and the base class handles termination override and copy counting.
 */
package com.instabug.apm.webview.webview_trace.model.event

import com.instabug.apm.model.EventTimeMetricCapture

class WebViewSizeReadyEvent : WebViewEvent {
    /**
     * Copied unchanged by the copy constructor.
     */
    val isFullScreen: Boolean

    /**
     * isTimeBased is false. When no capture is passed, a new EventTimeMetricCapture is built at
     * the moment this event is constructed.
     */
    constructor(
        isFullScreen: Boolean,
        timeCapture: EventTimeMetricCapture = EventTimeMetricCapture(),
        copyCount: Int = 0
    ) : super(
        id = 11,
        timeCapture = timeCapture,
        isTermination = false,
        isTimeBased = false,
        copyCount = copyCount
    ) {
        this.isFullScreen = isFullScreen
    }

    override fun copy(isTerminationOverride: Boolean?): WebViewSizeReadyEvent {
        return WebViewSizeReadyEvent(this, isTerminationOverride)
    }

    constructor(
        from: WebViewSizeReadyEvent,
        isTerminationOverride: Boolean?
    ) : super(from, isTerminationOverride) {
        isFullScreen = from.isFullScreen
    }
}
