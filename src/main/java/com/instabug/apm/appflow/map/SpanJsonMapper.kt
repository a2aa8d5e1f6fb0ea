/*
 * Serializes app flow spans into a JSON array of short-keyed objects, one object per span, and
 * returns null for a null or empty list.
 */
package com.instabug.apm.appflow.map

import com.instabug.apm.appflow.model.AppFlowSpan
import com.instabug.library.map.Mapper
import org.json.JSONArray
import org.json.JSONObject

internal class SpanJsonMapper : Mapper<List<AppFlowSpan>?, JSONArray?> {

    private fun toJson(span: AppFlowSpan): JSONObject = JSONObject().apply {
        put("bg", span.isBackground)
        put("n", span.name)
        put("st", span.startTimeStampMu)
        put("if", true)
        put("fsid", span.firstCoreSessionId)
        // A span with a duration gets dmus only. Otherwise er is written for end reason 1 or 2,
        // and any other reason writes neither key.
        span.duration?.let { put("dmus", it) }
            ?: endReasonName(span)?.let { put("er", it) }
        // att is left out when the attribute map is empty.
        span.attributes
            .takeIf { it.isNotEmpty() }
            ?.let { put("att", JSONObject(it)) }
    }

    private fun endReasonName(span: AppFlowSpan) = when (span.endReason) {
        1 -> "abandonment"
        2 -> "force_abandonment"
        else -> null
    }

    override fun map(from: List<AppFlowSpan>?): JSONArray? = from
        ?.takeIf { it.isNotEmpty() }
        ?.map { toJson(it) }
        ?.let { JSONArray(it) }
}
