package com.instabug.apm.webview.webview_trace.model

import com.instabug.library.map.Mapper
import org.json.JSONObject

/**
 * A Mapper implementation that creates json object from vitals map's high level keys
 * lcp_mus->durationMicro and fid_mus->durationMicro
 *  cls-> value
 */
class WebViewVitalsToJsonStringMapper : Mapper<Map<String, Double>?, String?> {

    companion object {
        @JvmStatic
        fun create(): Mapper<Map<String, Double>?, String?> = WebViewVitalsToJsonStringMapper()
    }

    //this would put long value for the given key if it exists
    private fun putLong(
        jsonObject: JSONObject,
        key: String,
        vitalsMap: Map<String, Double>
    ) {
        // Truncates toward zero, so 1500.9 is stored as 1500.
        vitalsMap[key]?.let { value ->
            jsonObject.put(key, value.toLong())
        }
    }

    //this would put Double value for the given key
    private fun putDouble(
        jsonObject: JSONObject,
        key: String,
        vitalsMap: Map<String, Double>
    ) {
        vitalsMap[key]?.let { value ->
            jsonObject.put(key, value)
        }
    }

    override fun map(from: Map<String, Double>?): String? {
        from?.let { theMap ->
            val filteredMap = theMap.filterKeys { key -> vitalEvents.contains(key) }
            // Null here keeps an empty object out of vitals_json.
            if (filteredMap.isEmpty()) {
                return null
            }
            // Microsecond vitals are written as whole numbers, cls keeps its fraction; for lcp_mus
            // 2500.7 and cls 0.12 this gives {"lcp_mus":2500,"cls":0.12}.
            return JSONObject().run {
                putLong(this, "lcp_mus", filteredMap)
                putDouble(this, "cls", filteredMap)
                putLong(this, "fid_mus", filteredMap)
                toString()
            }
        }
        return null
    }

}
