/*
 * Builds the ContentValues for one web view cache row by pairing the model with its UI trace id.
 */
package com.instabug.apm.webview.webview_trace.model

import android.content.ContentValues
import com.instabug.library.map.Mapper

class WebViewsCacheContentValuesMapper :
    Mapper<Pair<WebViewCacheModel, Long>, ContentValues> {
    override fun map(from: Pair<WebViewCacheModel, Long>): ContentValues {
        // The first value of the pair is the cache model and the second is the UI trace id.
        val (webViewTraceModel, uiTraceId) = from
        val cv = ContentValues()
        cv.put("url", webViewTraceModel.url)
        cv.put("start_timestamp_micro", webViewTraceModel.startTimeStampMicro)
        cv.put("duration_micro", webViewTraceModel.durationMicro)
        // A null vitals string is stored as a null column value.
        cv.put("vitals_json", webViewTraceModel.vitalsJsonObject)
        // Stored through the Boolean overload; the cursor parser reads it back as true only when
        // the value is 1.
        cv.put("is_full_screen", webViewTraceModel.isFulScreen)
        cv.put("ui_trace_id", uiTraceId)

        return cv
    }
}
