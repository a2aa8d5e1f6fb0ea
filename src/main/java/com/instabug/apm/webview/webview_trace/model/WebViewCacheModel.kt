/*
 * One stored web view trace: microsecond timing, full-screen flag, optional vitals JSON.
 */
package com.instabug.apm.webview.webview_trace.model

data class WebViewCacheModel(
    val url: String,
    val startTimeStampMicro: Long,
    val durationMicro: Long,
    val isFulScreen: Boolean,
    val vitalsJsonObject: String?
)
