/*
 * Converts a web view trace into its cache form, or null when url, either event capture or the
 * full-screen flag is missing.
 */
package com.instabug.apm.webview.webview_trace.model

import com.instabug.library.map.Mapper

class WebViewTraceModelToCacheModelMapper(private val vitalsJsonMapper: Mapper<Map<String, Double>?, String?>) :
    Mapper<WebViewTraceModel, WebViewCacheModel?> {

    override fun map(from: WebViewTraceModel): WebViewCacheModel? {
        val url = from.url
        val firstEventTimeCapture = from.firstEventTimeCapture
        val lastEventTimeCapture = from.lastEventTimeCapture
        val fullScreen = from.isFullScreen
        // Copying the var properties into locals lets them be smart-cast to non-null.
        if (url == null || firstEventTimeCapture == null || lastEventTimeCapture == null || fullScreen == null) return null

        val startTimeStampMicro = firstEventTimeCapture.timeStampMicro
        // The duration is measured from the first capture to the last one.
        val durationMicro = lastEventTimeCapture.getDurationMicroStartingFrom(firstEventTimeCapture)
        // A null vitals map is still passed on, so the injected mapper decides the stored text.
        val vitalsJsonObject = vitalsJsonMapper.map(from.vitals)

        return WebViewCacheModel(url, startTimeStampMicro, durationMicro, fullScreen, vitalsJsonObject )
    }
}
