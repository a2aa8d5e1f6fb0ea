package com.instabug.apm.webview.webview_trace.flow

import com.instabug.apm.webview.webview_trace.model.event.WebViewEvent

/**
 * Defines a process flow, this flow will process the ongoing events to take action based on the event's type
 */
internal interface WebViewEventFlow {

    /**
     * This method process the [event], it returns false if need to stop processing the next events
     */
    fun process(event: WebViewEvent): Boolean

    /**
     * Whether the flow is finished or not
     */
    fun finished(): Boolean

    /**
     * Retrieves an event to keep track of it until the flow is finished
     */
    fun getPendingEvent(): WebViewEvent?
}
