/*
 * Models a webview event with an id, a time capture and flags for trace termination and time
 * basis. copy goes through the secondary constructor, which can replace the termination flag and
 * counts how many times the event has been copied.
 */
package com.instabug.apm.webview.webview_trace.model.event

import com.instabug.apm.model.EventTimeMetricCapture

/**
 * Base class for all webview events.
 */
open class WebViewEvent internal constructor (
    val id: Int,
    val timeCapture: EventTimeMetricCapture,
    private val isTermination: Boolean = false,
    val isTimeBased: Boolean = true,
    val copyCount: Int = 0
) {

    /**
     * Returns the stored flag; subclasses may add further conditions on top of it.
     */
    open fun shouldTerminateCurrentTrace(): Boolean = isTermination

    /**
     * A null override keeps the source's termination flag; true or false replaces it.
     */
    open fun copy(isTerminationOverride: Boolean?): WebViewEvent {
        return WebViewEvent(this, isTerminationOverride)
    }

    /**
     * copyCount is the source's value plus one, so copying a fresh event twice in a chain gives 2.
     */
    constructor(
        from: WebViewEvent,
        isTerminationOverride: Boolean?
    ) : this(
        id = from.id,
        timeCapture = from.timeCapture,
        isTermination = isTerminationOverride ?: from.isTermination,
        isTimeBased = from.isTimeBased,
        copyCount = from.copyCount + 1
    )
}
