/*
 * Shared base of the WebView trace event types, holding a type code, time capture, sticky and
 * finished flags and a nesting depth. Each subclass's copyWith goes through the copy constructor
 * here.
 */
package com.instabug.apm.webview.webview_trace.model.event

import com.instabug.apm.model.EventTimeMetricCapture

internal open class WebViewTraceEvent(
    val type: Int,
    val timeCapture: EventTimeMetricCapture,
    private val sticky: Boolean = false,
    private val finished: Boolean = true,
    val depth: Int = 0,
) {

    /**
     * For example, copying a depth-0 sticky event twice with sticky = null gives depth 2 and still
     * sticky; type, time capture and finished never change.
     */
    constructor(
        from: WebViewTraceEvent,
        sticky: Boolean?,
    ) : this(
        type = from.type,
        timeCapture = from.timeCapture,
        sticky = sticky ?: from.sticky,
        finished = from.finished,
        depth = from.depth + 1,
    )

    open fun isSticky(): Boolean {
        return sticky
    }

    fun isFinished(): Boolean {
        return finished
    }

    open fun copyWith(
        sticky: Boolean?,
    ): WebViewTraceEvent = WebViewTraceEvent(this, sticky)
}
