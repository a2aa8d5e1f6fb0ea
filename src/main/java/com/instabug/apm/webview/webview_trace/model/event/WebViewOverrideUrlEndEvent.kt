/*
 * Marks the end of a URL override. The event is built as non-terminating, but it still ends the
 * current trace when it was user-triggered. It also carries a force-override flag for consumers.
 * Copies keep both flags, while the base class applies any termination override and counts copies.
 */
package com.instabug.apm.webview.webview_trace.model.event

import com.instabug.apm.model.EventTimeMetricCapture

class WebViewOverrideUrlEndEvent : WebViewEvent {
    /**
     * Private; read only by shouldTerminateCurrentTrace and the copy constructor.
     */
    private val isUserTriggered: Boolean
    val isForceOverride: Boolean

    constructor(
        isUserTriggered: Boolean,
        isForceOverride: Boolean,
        timeCapture: EventTimeMetricCapture,
        copyCount: Int = 0
    ) : super(
        id = 5,
        timeCapture = timeCapture,
        isTermination = false,
        copyCount = copyCount
    ) {
        this.isUserTriggered = isUserTriggered
        this.isForceOverride = isForceOverride
    }

    /**
     * Example: a copy with override false but isUserTriggered true still returns true. An override
     * can add termination here but cannot remove the user-triggered case.
     */
    override fun shouldTerminateCurrentTrace(): Boolean {
        return super.shouldTerminateCurrentTrace() || isUserTriggered
    }

    override fun copy(isTerminationOverride: Boolean?): WebViewOverrideUrlEndEvent {
        return WebViewOverrideUrlEndEvent(this, isTerminationOverride)
    }

    constructor(
        from: WebViewOverrideUrlEndEvent,
        isTerminationOverride: Boolean?
    ) : super(from, isTerminationOverride) {
        isUserTriggered = from.isUserTriggered
        isForceOverride = from.isForceOverride
    }
}
