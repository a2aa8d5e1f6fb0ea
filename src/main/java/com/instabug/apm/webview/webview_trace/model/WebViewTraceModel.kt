/*
 * Web view trace for one UI trace whose fields may be filled in after construction.
 */
package com.instabug.apm.webview.webview_trace.model

import com.instabug.apm.model.EventTimeMetricCapture

data class WebViewTraceModel(
    val uiTraceId: Long,
    var url: String? = null,
    val firstEventTimeCapture: EventTimeMetricCapture? = null,
    var lastEventTimeCapture: EventTimeMetricCapture? = null,
    var isFullScreen: Boolean? = null,
    var vitals: MutableMap<String, Double>? = null
) {

    /**
     * Resolved once the full-screen flag is known, whether true or false.
     */
    fun isSizeResolved():Boolean {
        return isFullScreen != null
    }

    /**
     * Vitals are not required for a trace to count as valid.
     */
    fun isValid(): Boolean {
        return url != null && firstEventTimeCapture != null && lastEventTimeCapture != null && isFullScreen != null
    }

}
