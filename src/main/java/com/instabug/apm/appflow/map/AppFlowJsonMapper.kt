/*
 * Builds the JSON array of cached flows for reporting. Each flow becomes one object with short
 * keys for its background flag, name, start stamp, core session id, duration or end reason, and
 * attributes.
 */
package com.instabug.apm.appflow.map

import com.instabug.apm.appflow.model.AppFlowCacheModel
import com.instabug.library.map.Mapper

import org.json.JSONArray
import org.json.JSONObject

internal class AppFlowJsonMapper : Mapper<List<AppFlowCacheModel>?, JSONArray?> {

    override fun map(from: List<AppFlowCacheModel>?): JSONArray? {
        // A null or empty list maps to null, not to an empty array.
        return from.takeUnless { it.isNullOrEmpty() }?.map { map(it) }?.let { JSONArray(it) }
    }

    private fun map(from: AppFlowCacheModel): JSONObject = JSONObject().apply {
        put("bg", from.isBackground)
        put("n", from.name)
        put("st", from.startTimeStampMicro)
        put("if", true)
        put("fsid", from.firstCoreSessionId)
        // A flow with a known duration reports it; otherwise its end reason is reported
        from.durationMicro?.let { put("dmus", it) }
                ?: endReasonString(from)?.let { put("er", it) }
        // A flow without attributes leaves out the att key entirely.
        from.attributes.takeIf { it.isNotEmpty() }?.let {
            put("att", JSONObject(it))
        }
    }

    /**
     * Any other code gives null, so a flow with no duration and such a code carries neither dmus
     * nor er.
     */
    private fun endReasonString(model: AppFlowCacheModel): String? = when (model.endReason) {
        1 -> "abandonment"
        2 -> "force_abandonment"
        else -> null
    }
}
