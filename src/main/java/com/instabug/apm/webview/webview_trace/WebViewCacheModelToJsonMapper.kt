/*
 * Turns a list of cached WebView traces into a JSON array with short keys for syncing. It returns
 * null when the input is null or empty, or when any element fails to serialize.
 */
package com.instabug.apm.webview.webview_trace

import com.instabug.apm.webview.webview_trace.model.WebViewCacheModel
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.map.Mapper
import org.json.JSONArray
import org.json.JSONObject

class WebViewCacheModelToJsonMapper : Mapper<List<WebViewCacheModel?>?, JSONArray?> {
    private fun toJsonObject(model: WebViewCacheModel): JSONObject {
        return JSONObject().apply {
            put("u", model.url)
            put("st", model.startTimeStampMicro)
            put("dmus", model.durationMicro)
            put("fsc", model.isFulScreen)

            // The vitals are kept as a JSON string and parsed back here so they nest as an object.
            // If the string is malformed, the parse throws, and map's runCatching turns the whole
            // result into null.
            if (!model.vitalsJsonObject.isNullOrBlank()) {
                put("vtl", JSONObject(model.vitalsJsonObject))
            }
        }
    }

    override fun map(from: List<WebViewCacheModel?>?): JSONArray? {
        return runCatching {
            // An empty list gives null, not an empty array, so callers cannot tell it apart from a
            // failure.
            if (from.isNullOrEmpty()) {
                return@runCatching null
            }

            JSONArray().apply {
                from.forEach {
                    // A null entry is added as a null element, so positions in the array match
                    // positions in the input list.
                    put(it?.let { model -> toJsonObject(model) })
                }
            }
        }.onFailure {
            // Any exception is reported as a non-fatal, and getOrNull then returns null.
            IBGDiagnostics.reportNonFatal(
                it,
                "Error occurred while syncing WebViewTraces",
            )
        }.getOrNull()
    }
}
