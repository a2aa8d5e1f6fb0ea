/*
 * Records a trace marker with two flags: terminal, read through isTerminal, and forceSticky, which
 * can override the base sticky flag. The marker starts non-sticky and finished, and copies keep
 * both flags.
 */
package com.instabug.apm.webview.webview_trace.model.event

import com.instabug.apm.model.EventTimeMetricCapture

internal class FlaggedEvent : WebViewTraceEvent {
    private val forceSticky: Boolean
    private val terminal: Boolean

    constructor(
        forceSticky: Boolean,
        terminal: Boolean,
        timeCapture: EventTimeMetricCapture,
        depth: Int = 0,
    ) : super(5, timeCapture, sticky = false, depth = depth) {
        this.forceSticky = forceSticky
        this.terminal = terminal
    }

    constructor(from: FlaggedEvent, sticky: Boolean?) : super(from, sticky) {
        this.forceSticky = from.forceSticky
        this.terminal = from.terminal
    }

    fun isTerminal(): Boolean {
        return terminal
    }

    /**
     * Because of the OR, a copy made with sticky = false still reports sticky if forceSticky was
     * true.
     */
    override fun isSticky(): Boolean {
        return super.isSticky() || forceSticky
    }

    override fun copyWith(
        sticky: Boolean?,
    ): FlaggedEvent = FlaggedEvent(this, sticky)
}
